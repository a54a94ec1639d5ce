package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the DISCOVER_DATASOURCES schema rowset: returns the data sources available on the server.
 */
public class Discover_DatasourcesDefinition extends ARowsetDefinition {

	private static final long serialVersionUID = 434088733750891297L;

	/** Name of the rowset */
	public static final String NAME = "DISCOVER_DATASOURCES";

	/**
	 * DATASOURCE_NAME, URL, PROVIDER_NAME, PROVIDER_TYPE and AUTHENTICATION_MODE are flagged
	 * Restriction.Yes. Discover_DataSourcesHandler tests all of these except URL.
	 */
	public static final RowsetColumn DATASOURCE_NAME = new RowsetColumn("DATASOURCE_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "datasource name");

	public static final RowsetColumn DATASOURCE_DESCRIPTION = new RowsetColumn("DATASOURCE_DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "datasource description");

	public static final RowsetColumn URL = new RowsetColumn("URL", XmlaTypes.String, Restriction.Yes, Optional.Yes, "url");

	public static final RowsetColumn DATASOURCE_INFO = new RowsetColumn("DATASOURCE_INFO", XmlaTypes.String, Restriction.No, Optional.Yes, "datasource info");

	public static final RowsetColumn PROVIDER_NAME = new RowsetColumn("PROVIDER_NAME", XmlaTypes.String, Restriction.Yes, Optional.Yes, "provider name");

	/**
	 * PROVIDER_TYPE and AUTHENTICATION_MODE are declared String, while Discover_DataSourcesHandler
	 * writes XmlaConstants enum values into them.
	 */
	public static final RowsetColumn PROVIDER_TYPE = new RowsetColumn("PROVIDER_TYPE", XmlaTypes.String, Restriction.Yes, Optional.No, "provider type");

	public static final RowsetColumn AUTHENTICATION_MODE = new RowsetColumn("AUTHENTICATION_MODE", XmlaTypes.String, Restriction.Yes, Optional.No, "authentication mode");

	/** Constructor */
	public Discover_DatasourcesDefinition() {
		// Passes null as the identifier, as every DISCOVER_* definition here does.
		super(NAME, null, "Returns the data sources available on the server.",
				DATASOURCE_NAME, DATASOURCE_DESCRIPTION, URL, DATASOURCE_INFO, PROVIDER_NAME, PROVIDER_TYPE, AUTHENTICATION_MODE);
	}

}
