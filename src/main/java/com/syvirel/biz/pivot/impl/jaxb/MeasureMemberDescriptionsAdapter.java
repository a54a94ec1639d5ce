/*
 * Wraps a collection of measure member descriptions in a MeasuresWrapper list for JAXB, and
 * unwraps it back into a new list.
 */
package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.MeasureMemberDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Mapping of collections of measure member descriptions.
 *
 */
public class MeasureMemberDescriptionsAdapter extends XmlAdapter<MeasuresWrapper, Collection<IMeasureMemberDescription>> {

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public MeasuresWrapper marshal(Collection<IMeasureMemberDescription> measures) throws Exception {
		MeasuresWrapper wrapper = new MeasuresWrapper();
		if (measures != null) {
			// The raw ArrayList lets interface-typed elements go into the wrapper's list of
			// concrete MeasureMemberDescription without a cast; a null collection leaves it unset.
			wrapper.setMeasures(new ArrayList(measures));
		}
		return wrapper;
	}

	@Override
	public Collection<IMeasureMemberDescription> unmarshal(MeasuresWrapper wrapper) throws Exception {
		final List<MeasureMemberDescription> wrapped = wrapper.getMeasures();
		// A null wrapped list stays null rather than becoming empty, while a null wrapper throws
		// NullPointerException.
		return wrapped == null ? null : new ArrayList<IMeasureMemberDescription>(wrapped);
	}

}
