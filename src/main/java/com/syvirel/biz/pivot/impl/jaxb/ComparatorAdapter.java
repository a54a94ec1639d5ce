/*
 * Turns comparators into descriptions for XML and rebuilds them on the way back. Marshal records
 * the comparator type and, for a CustomComparator only, its first and last objects as named
 * orders. Unmarshal hands the whole description to DefinitionUtil.generateComparator.
 */
package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IComparatorOrderDescription;
import com.syvirel.biz.pivot.definitions.impl.ComparatorDescription;
import com.syvirel.biz.pivot.definitions.impl.ComparatorOrderDescription;
import com.syvirel.biz.pivot.definitions.impl.DefinitionUtil;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.impl.CustomComparator;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XML adapter for IComparator
 *
 */
public class ComparatorAdapter extends XmlAdapter<ComparatorDescription, IComparator<?>>{

	

	@Override
	public ComparatorDescription marshal(IComparator<?> comparator) throws Exception {
		// A null comparator yields a null description, so nothing is written for it.
		if(comparator == null) {
			return null;
		}
		final ComparatorDescription comparatorDescription = new ComparatorDescription(comparator.getType());
		// Only CustomComparator has explicit orderings; any other comparator is described by its
		// type alone and gets no orders set.
		if(comparator instanceof CustomComparator<?>) {
			final CustomComparator<?> customComparator = (CustomComparator<?>) comparator;
			
			List<IComparatorOrderDescription> orders = new ArrayList<IComparatorOrderDescription>();
			// Null or empty lists are skipped, so the orders list holds zero, one or two entries,
			// with firstObjects always placed before lastObjects.
			if(customComparator.getFirstObjects() != null && !customComparator.getFirstObjects().isEmpty()) {
				orders.add(new ComparatorOrderDescription("firstObjects", customComparator.getFirstObjects())); //$NON-NLS-1$
			}
			if(customComparator.getLastObjects() != null && !customComparator.getLastObjects().isEmpty()) {
				orders.add(new ComparatorOrderDescription("lastObjects", customComparator.getLastObjects())); //$NON-NLS-1$
			}
			comparatorDescription.setOrders(orders);
		}
		
		return comparatorDescription;
	}

	@Override
	public IComparator<?> unmarshal(ComparatorDescription comparatorDescription) throws Exception {		
		return DefinitionUtil.generateComparator(comparatorDescription);
	}

}
