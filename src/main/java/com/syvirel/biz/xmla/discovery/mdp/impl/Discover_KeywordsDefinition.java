package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.rowset.impl.ARowsetDefinition;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Optional;
import com.syvirel.biz.xmla.rowset.impl.RowsetColumn.Restriction;

/**
 * Definition of the DISCOVER_KEYWORDS schema rowset: returns the keywords reserved by the provider.
 */
public class Discover_KeywordsDefinition extends ARowsetDefinition {

	private static final long serialVersionUID = 572828150091571860L;

	/** Name of the rowset */
	public static final String NAME = "DISCOVER_KEYWORDS";

	/**
	 * The single column is both required and the only restriction, so a request can only ask
	 * whether given keywords are listed.
	 */
	public static final RowsetColumn KEYWORD = new RowsetColumn("KEYWORD", XmlaTypes.String, Restriction.Yes, Optional.No, "keyword");

	/** Constructor */
	public Discover_KeywordsDefinition() {
		// Null identifier as for the other DISCOVER_* definitions.
		super(NAME, null, "Returns the keywords reserved by the provider.",
				KEYWORD);
	}

}
