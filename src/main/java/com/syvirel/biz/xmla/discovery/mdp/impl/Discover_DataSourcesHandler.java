/*
 * Answers DISCOVER_DATASOURCES with a single fixed row describing this provider, written only when
 * the restriction helper allows its data source name, provider name, provider type and
 * authentication mode. The catalog and cube arguments are ignored, so every call that passes the
 * check writes the same row.
 */
package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.XmlaConstants;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.pivot.mdx.meta.IMdxCube;

/**
 *
 * Implementation of a {@link IPivotDiscoveryHandler} for the 'DISCOVER_DATASOURCES' type.
 *
 */
public class Discover_DataSourcesHandler extends APivotDiscoveryHandler {

	/**
	 * Serialization ID
	 */
	private static final long serialVersionUID = -2361512115866194003L;

	@Override
	protected void fillRowSet(IDiscovery discovery,
			IRowWriter writer,
			RestrictionHelper restrictionHelper,
			ICatalog catalog,
			IMdxCube cube) {

		String dataSourceName = "ActivePivot";
		String dataSourceDescription = "ActivePivot";
		String providerName = "SyviRel ActivePivot";
		// Type and mode are kept as enum values, and the same objects are both checked against
		// restrictions and written.
		XmlaConstants.ProviderType providerType = XmlaConstants.ProviderType.MDP;
		// Reported as a constant; nothing in the request changes it.
		XmlaConstants.AuthenticationMode authenticationMode = XmlaConstants.AuthenticationMode.Unauthenticated;

		// Write the single data source row only if it matches all restrictions
		if (restrictionHelper.isAllowed(Discover_DatasourcesDefinition.DATASOURCE_NAME, dataSourceName) && restrictionHelper.isAllowed(Discover_DatasourcesDefinition.PROVIDER_NAME,providerName) && restrictionHelper.isAllowed(Discover_DatasourcesDefinition.PROVIDER_TYPE,providerType) && restrictionHelper.isAllowed(Discover_DatasourcesDefinition.AUTHENTICATION_MODE,authenticationMode)) {

			// The description is not checked here, so a restriction on it cannot drop the row.
			writer.write(Discover_DatasourcesDefinition.DATASOURCE_NAME, dataSourceName);
			writer.write(Discover_DatasourcesDefinition.DATASOURCE_DESCRIPTION, dataSourceDescription);
			writer.write(Discover_DatasourcesDefinition.PROVIDER_NAME, providerName);
			writer.write(Discover_DatasourcesDefinition.PROVIDER_TYPE, providerType);
			writer.write(Discover_DatasourcesDefinition.AUTHENTICATION_MODE, authenticationMode);
			writer.next();
		}
	}

	@Override
	public String getType() {
		return "DISCOVER_DATASOURCES";
	}

}
