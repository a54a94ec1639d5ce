package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the DISCOVER_SCHEMA_ROWSETS schema rowset: returns the names, restrictions, description and other information of the schema rowsets.
 */
public class Discover_Schema_RowsetsDefinition extends ARowsetDefinition {

	private static final long serialVersionUID = 506810391763076678L;

	/** Name of the rowset */
	public static final String NAME = "DISCOVER_SCHEMA_ROWSETS";

	/**
	 * SCHEMA_NAME is the only required and only restrictable column of this rowset.
	 */
	public static final RowsetColumn SCHEMA_NAME = new RowsetColumn("SCHEMA_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "schema name");

	public static final RowsetColumn SCHEMA_GUID = new RowsetColumn("SCHEMA_GUID", XmlaTypes.Guid, Restriction.No, Optional.Yes, "schema guid");

	/**
	 * The constant is spelled RESCTRICTIONS, while the column name given is RESTRICTIONS. Code
	 * refers to the constant, clients to the column name.
	 */
	public static final RowsetColumn RESCTRICTIONS = new RowsetColumn("RESTRICTIONS", XmlaTypes.Restrictions, Restriction.No, Optional.Yes, "restrictions");

	public static final RowsetColumn DESCRIPTION = new RowsetColumn("DESCRIPTION", XmlaTypes.String, Restriction.No, Optional.Yes, "description");

	/**
	 * The mask is an UnsignedLong, so 64 bits are available for it.
	 */
	public static final RowsetColumn RESTRICTIONS_MASK = new RowsetColumn("RESTRICTIONS_MASK", XmlaTypes.UnsignedLong, Restriction.No, Optional.Yes, "restrictions mask");

	/** Constructor */
	public Discover_Schema_RowsetsDefinition() {
		// Null identifier; the columns follow declaration order.
		super(NAME, null, "Returns the names, restrictions, description and other information of the schema rowsets.",
				SCHEMA_NAME, SCHEMA_GUID, RESCTRICTIONS, DESCRIPTION, RESTRICTIONS_MASK);
	}

}
