package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the DISCOVER_ENUMERATORS schema rowset: returns the names, types and values of the enumerators the provider supports.
 */
public class Discover_EnumeratorsDefinition extends ARowsetDefinition {

	private static final long serialVersionUID = 543978440690999324L;

	/** Name of the rowset */
	public static final String NAME = "DISCOVER_ENUMERATORS";

	/**
	 * ENUM_NAME is the only restriction column, so a request can select one enumerator, but not
	 * single elements of it.
	 */
	public static final RowsetColumn ENUM_NAME = new RowsetColumn("ENUM_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "enum name");

	public static final RowsetColumn ENUM_DESCRIPTION = new RowsetColumn("ENUM_DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "enum description");

	/**
	 * ENUM_TYPE and ELEMENT_NAME are required with ENUM_NAME, so each row names one element of one
	 * enumerator.
	 */
	public static final RowsetColumn ENUM_TYPE = new RowsetColumn("ENUM_TYPE", XmlaTypes.String, Restriction.No, Optional.No, "enum type");

	public static final RowsetColumn ELEMENT_NAME = new RowsetColumn("ELEMENT_NAME", XmlaTypes.String, Restriction.No, Optional.No, "element name");

	public static final RowsetColumn ELEMENT_DESCRIPTION = new RowsetColumn("ELEMENT_DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "element description");

	/**
	 * Element values are carried as String whatever the enumerator's declared type.
	 */
	public static final RowsetColumn ELEMENT_VALUE = new RowsetColumn("ELEMENT_VALUE", XmlaTypes.String, Restriction.No, Optional.Yes, "element value");

	/** Constructor */
	public Discover_EnumeratorsDefinition() {
		// Null identifier as for all DISCOVER_* definitions; columns follow declaration order.
		super(NAME, null, "Returns the names, types and values of the enumerators the provider supports.",
				ENUM_NAME, ENUM_DESCRIPTION, ENUM_TYPE, ELEMENT_NAME, ELEMENT_DESCRIPTION, ELEMENT_VALUE);
	}

}
