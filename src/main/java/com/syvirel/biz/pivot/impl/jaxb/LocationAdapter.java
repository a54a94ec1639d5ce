/*
 * Writes a location as its toString text and rebuilds it by passing that text to Registry.create,
 * so round trips rely on both using one format.
 */
package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.fwk.Registry;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class LocationAdapter extends XmlAdapter<String, ILocation> {

	@Override
	public String marshal(ILocation location) throws Exception {

		return location.toString();
	}

	@Override
	public ILocation unmarshal(String location) throws Exception {

		// Still performing search in the registry
		return Registry.create(ILocation.class, location);
	}

}
