package com.syvirel.biz.pivot.definitions.impl;

import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.definitions.IComparatorDescription;
import com.syvirel.biz.pivot.definitions.IComparatorOrderDescription;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.impl.CustomComparator;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers that turn descriptions into the objects they describe.
 */
public class DefinitionUtil {

	/** Name of the order that lists the objects to put first. */
	public static final String FIRST_OBJECTS = "firstObjects";

	/** Name of the order that lists the objects to put last. */
	public static final String LAST_OBJECTS = "lastObjects";

	/** Not instantiable. */
	protected DefinitionUtil() {
	}

	/**
	 * Creates the comparator a description names. A description with orders gives a custom
	 * comparator that puts its first objects first and its last objects last; otherwise the
	 * comparator registered under the plugin key is used.
	 *
	 * @param description the description, may be null
	 * @return the comparator, null for a null description
	 * @throws QuartetRuntimeException when no comparator is registered under the key
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static IComparator<?> generateComparator(IComparatorDescription description) {
		if (null == description) {
			return null;
		}

		List<Object> firstObjects = null;
		List<Object> lastObjects = null;
		// A null list of orders is treated like an empty one.
		if (null != description.getOrders()) {
			for (IComparatorOrderDescription order : description.getOrders()) {
				// If an order name repeats, the last one wins. Orders with other names are
				// ignored.
				if (FIRST_OBJECTS.equals(order.getName())) {
					firstObjects = new ArrayList<Object>(order.getValue());
				} else if (LAST_OBJECTS.equals(order.getName())) {
					lastObjects = new ArrayList<Object>(order.getValue());
				}
			}
		}
		// Either list on its own is enough, and the missing one is passed as null. The plugin key
		// is then not used.
		if (null != firstObjects || null != lastObjects) {
			return new CustomComparator(firstObjects, lastObjects);
		}

		// This path is reached only without firstObjects or lastObjects. The comparator then comes
		// from the registry under the plugin key.
		final Object comparator = Registry.getPlugin(IComparator.class).valueOf(description.getPluginKey());
		if (null == comparator) {
			throw new QuartetRuntimeException(MessagesCore.BUNDLE, MessagesCore.EXC_DEF_UNKNOWN_COMP, description.getPluginKey());
		}
		return (IComparator<?>) comparator;
	}
}
