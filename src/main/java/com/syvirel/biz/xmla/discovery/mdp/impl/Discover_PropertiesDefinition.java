package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the DISCOVER_PROPERTIES schema rowset: returns the properties the provider supports, with their values.
 */
public class Discover_PropertiesDefinition extends ARowsetDefinition {

	private static final long serialVersionUID = 563401081803268988L;

	/** Name of the rowset */
	public static final String NAME = "DISCOVER_PROPERTIES";

	/**
	 * The PROPERTY_NAME restriction is read by Discover_PropertiesHandler through getRestriction
	 * to choose which property rows to write.
	 */
	public static final RowsetColumn PROPERTY_NAME = new RowsetColumn("PROPERTY_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "property name");

	public static final RowsetColumn PROPERTY_DESCRIPTION = new RowsetColumn("PROPERTY_DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "property description");

	public static final RowsetColumn PROPERTY_TYPE = new RowsetColumn("PROPERTY_TYPE", XmlaTypes.String, Restriction.No, Optional.Yes, "property type");

	/**
	 * PROPERTY_ACCESS_TYPE is required with PROPERTY_NAME, so every property row needs an access
	 * type.
	 */
	public static final RowsetColumn PROPERTY_ACCESS_TYPE = new RowsetColumn("PROPERTY_ACCESS_TYPE", XmlaTypes.String, Restriction.No, Optional.No, "property access type");

	public static final RowsetColumn IS_REQUIRED = new RowsetColumn("IS_REQUIRED", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "is required");

	/**
	 * Typed String, but the handler writes raw request values, which may be null, or a catalog
	 * name.
	 */
	public static final RowsetColumn VALUE = new RowsetColumn("VALUE", XmlaTypes.String, Restriction.No, Optional.Yes, "value");

	/** Constructor */
	public Discover_PropertiesDefinition() {
		super(NAME, null, "Returns the properties the provider supports, with their values.",
				PROPERTY_NAME, PROPERTY_DESCRIPTION, PROPERTY_TYPE, PROPERTY_ACCESS_TYPE, IS_REQUIRED, VALUE);
	}

}
