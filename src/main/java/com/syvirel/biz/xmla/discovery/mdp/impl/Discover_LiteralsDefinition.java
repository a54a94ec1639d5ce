package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the DISCOVER_LITERALS schema rowset: returns the literals the provider supports, with their rules.
 */
public class Discover_LiteralsDefinition extends ARowsetDefinition {

	private static final long serialVersionUID = 229281973554764527L;

	/** Name of the rowset */
	public static final String NAME = "DISCOVER_LITERALS";

	/**
	 * LITERAL_NAME is the only required and the only restrictable column. Every other column may
	 * be absent from a row.
	 */
	public static final RowsetColumn LITERAL_NAME = new RowsetColumn("LITERAL_NAME", XmlaTypes.String, Restriction.Yes, Optional.No, "literal name");

	public static final RowsetColumn LITERAL_VALUE = new RowsetColumn("LITERAL_VALUE", XmlaTypes.String, Restriction.No, Optional.Yes, "literal value");

	public static final RowsetColumn LITERAL_INVALID_CHARS = new RowsetColumn("LITERAL_INVALID_CHARS", XmlaTypes.String, Restriction.No, Optional.Yes, "literal invalid chars");

	public static final RowsetColumn LITERAL_INVALID_STARTING_CHARS = new RowsetColumn("LITERAL_INVALID_STARTING_CHARS", XmlaTypes.String, Restriction.No, Optional.Yes, "literal invalid starting chars");

	/**
	 * LITERAL_MAX_LENGTH and LITERAL_NAME_ENUM_VALUE are signed Integer, so a negative value can
	 * be written.
	 */
	public static final RowsetColumn LITERAL_MAX_LENGTH = new RowsetColumn("LITERAL_MAX_LENGTH", XmlaTypes.Integer, Restriction.No, Optional.Yes, "literal max length");

	public static final RowsetColumn LITERAL_NAME_ENUM_VALUE = new RowsetColumn("LITERAL_NAME_ENUM_VALUE", XmlaTypes.Integer, Restriction.No, Optional.Yes, "literal name enum value");

	/** Constructor */
	public Discover_LiteralsDefinition() {
		// Null identifier; the columns follow declaration order.
		super(NAME, null, "Returns the literals the provider supports, with their rules.",
				LITERAL_NAME, LITERAL_VALUE, LITERAL_INVALID_CHARS, LITERAL_INVALID_STARTING_CHARS, LITERAL_MAX_LENGTH, LITERAL_NAME_ENUM_VALUE);
	}

}
