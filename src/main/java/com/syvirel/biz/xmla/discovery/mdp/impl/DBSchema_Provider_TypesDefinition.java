package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the DBSCHEMA_PROVIDER_TYPES schema rowset: returns the base data types the provider supports.
 */
public class DBSchema_Provider_TypesDefinition extends ARowsetDefinition {

	private static final long serialVersionUID = 227041049375196750L;

	/** Name of the rowset */
	public static final String NAME = "DBSCHEMA_PROVIDER_TYPES";

	/**
	 * TYPE_NAME is required but not restrictable. Clients filter this rowset only by DATA_TYPE or
	 * BEST_MATCH.
	 */
	public static final RowsetColumn TYPE_NAME = new RowsetColumn("TYPE_NAME", XmlaTypes.String, Restriction.No, Optional.No, "type name");

	/**
	 * DATA_TYPE is both required and restrictable, and it is the only mandatory filter column
	 * here.
	 */
	public static final RowsetColumn DATA_TYPE = new RowsetColumn("DATA_TYPE", XmlaTypes.UnsignedShort, Restriction.Yes, Optional.No, "data type");

	/**
	 * COLUMN_SIZE is the only other Optional.No column, so every type row needs a size.
	 */
	public static final RowsetColumn COLUMN_SIZE = new RowsetColumn("COLUMN_SIZE", XmlaTypes.UnsignedInteger, Restriction.No, Optional.No, "column size");

	public static final RowsetColumn LITERAL_PREFIX = new RowsetColumn("LITERAL_PREFIX", XmlaTypes.String, Restriction.No, Optional.Yes, "literal prefix");

	public static final RowsetColumn LITERAL_SUFFIX = new RowsetColumn("LITERAL_SUFFIX", XmlaTypes.String, Restriction.No, Optional.Yes, "literal suffix");

	public static final RowsetColumn IS_NULLABLE = new RowsetColumn("IS_NULLABLE", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "is nullable");

	public static final RowsetColumn CASE_SENSITIVE = new RowsetColumn("CASE_SENSITIVE", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "case sensitive");

	public static final RowsetColumn SEARCHABLE = new RowsetColumn("SEARCHABLE", XmlaTypes.UnsignedInteger, Restriction.No, Optional.Yes, "searchable");

	public static final RowsetColumn UNSIGNED_ATTRIBUTE = new RowsetColumn("UNSIGNED_ATTRIBUTE", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "unsigned attribute");

	public static final RowsetColumn FIXED_PREC_SCALE = new RowsetColumn("FIXED_PREC_SCALE", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "fixed prec scale");

	public static final RowsetColumn AUTO_UNIQUE_VALUE = new RowsetColumn("AUTO_UNIQUE_VALUE", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "auto unique value");

	public static final RowsetColumn IS_LONG = new RowsetColumn("IS_LONG", XmlaTypes.Boolean, Restriction.No, Optional.Yes, "is long");

	/**
	 * BEST_MATCH is optional in the output yet still accepted as a restriction.
	 */
	public static final RowsetColumn BEST_MATCH = new RowsetColumn("BEST_MATCH", XmlaTypes.Boolean, Restriction.Yes, Optional.Yes, "best match");

	/** Constructor */
	public DBSchema_Provider_TypesDefinition() {
		// A fixed identifier string is passed second, as for the other DBSCHEMA_* definitions. The
		// columns follow their declaration order.
		super(NAME, "C8B5222C-5CF3-11CE-ADE5-00AA0044773D", "Returns the base data types the provider supports.",
				TYPE_NAME, DATA_TYPE, COLUMN_SIZE, LITERAL_PREFIX, LITERAL_SUFFIX, IS_NULLABLE, CASE_SENSITIVE, SEARCHABLE, UNSIGNED_ATTRIBUTE, FIXED_PREC_SCALE, AUTO_UNIQUE_VALUE, IS_LONG, BEST_MATCH);
	}

}
