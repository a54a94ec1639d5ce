package com.selsaren.pivot.json.discovery;

import java.util.List;

/**
 * What the server holds: its catalogs and the properties of the context values clients
 * may set.
 */
public class JsonDiscovery {

	/** The catalogs */
	protected List<CatalogDiscovery> catalogs;

	/** The properties of the context values */
	protected List<ContextValueDiscovery> contextValues;

	/** Constructor for serialization */
	public JsonDiscovery() {
	}

	/**
	 * @param catalogs the catalogs
	 * @param contextValues the properties of the context values
	 */
	public JsonDiscovery(List<CatalogDiscovery> catalogs, List<ContextValueDiscovery> contextValues) {
		// Both lists are held as given and may be null. The contextValues here list the settable
		// properties and their types, not their values, which each cube holds as JsonContextValue
		// objects.
		this.catalogs = catalogs;
		this.contextValues = contextValues;
	}

	public List<CatalogDiscovery> getCatalogs() {
		return catalogs;
	}

	public void setCatalogs(List<CatalogDiscovery> catalogs) {
		this.catalogs = catalogs;
	}

	public List<ContextValueDiscovery> getContextValues() {
		return contextValues;
	}

	public void setContextValues(List<ContextValueDiscovery> contextValues) {
		this.contextValues = contextValues;
	}

	@Override
	public String toString() {
		return "JsonDiscovery [" + "catalogs=" + catalogs + ", " + "contextValues=" + contextValues + "]";
	}
}
