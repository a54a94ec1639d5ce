package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.IDiscovery;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * An XMLA Discover request: the rowset asked for, its restrictions and the request properties.
 */
public class XmlaDiscover implements IDiscovery {

	/** The rowset asked for */
	protected final String requestType;

	/** Restriction values by column name */
	protected final Map<String, List<String>> restrictions;

	/** Request properties */
	protected final Properties properties;

	/**
	 * Constructor
	 * 
	 * @param requestType the rowset asked for
	 * @param restrictions restriction values by column name
	 * @param properties request properties
	 */
	public XmlaDiscover(String requestType, Map<String, List<String>> restrictions, Properties properties) {
		// The map and the properties are kept as given, not copied, so later changes by the caller
		// show through the getters.
		this.requestType = requestType;
		this.restrictions = restrictions;
		this.properties = properties;
	}

	@Override
	public String getRequestType() {
		return requestType;
	}

	@Override
	public Map<String, List<String>> getRestrictions() {
		return restrictions;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		// Null restrictions or properties print as "null" rather than failing.
		return "Discover " + requestType + " " + restrictions + " " + properties;
	}

}
