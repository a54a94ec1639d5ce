/*
 * Defines the DBLITERAL_ entries exposed through the ILiteral plugin. Each Literal takes a name,
 * two nullable strings, a third string and two integers. The separator and quote entries set the
 * first string only. The name entries leave it null and set the second string to '.' or to quote
 * and bracket characters, and the third to the digits. The class also supplies its own map for the
 * inherited enumeration.
 */
package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.ILiteral;
import com.syvirel.fwk.types.impl.Plugin;

import java.util.TreeMap;

/**
 * {@link LiteralPlugin}'s goal is to expose supported literals. 
 *
 */
@SuppressWarnings("javadoc")
public class LiteralPlugin extends Plugin<ILiteral> {

	private static final long serialVersionUID = 842475751333459567L;

	public LiteralPlugin() {
		super();
		
		// This is the only entry whose fifth argument is a positive value (24); the separator uses
		// 0 and the rest use -1.
		add(new Literal("DBLITERAL_CATALOG_NAME", null, ".", "0123456789", 24, 2));
		add(new Literal("DBLITERAL_CATALOG_SEPARATOR", ".", null, null, 0, 3));
		// Alias and correlation names carry quote and bracket characters where the other names
		// carry '.'.
		add(new Literal("DBLITERAL_COLUMN_ALIAS", null, "'\"[]", "0123456789", -1, 5));
		add(new Literal("DBLITERAL_COLUMN_NAME", null, ".", "0123456789", -1, 6));
		add(new Literal("DBLITERAL_CORRELATION_NAME", null, "'\"[]", "0123456789", -1, 7));
		add(new Literal("DBLITERAL_PROCEDURE_NAME", null, ".", "0123456789", -1, 14));
		add(new Literal("DBLITERAL_QUOTE_PREFIX", "[", null, null, -1, 15));
		add(new Literal("DBLITERAL_TABLE_NAME", null, ".", "0123456789", -1, 17));
		add(new Literal("DBLITERAL_TEXT_COMMAND", null, null, null, -1, 18));
		add(new Literal("DBLITERAL_USER_NAME", null, null, null, -1, 19));
		add(new Literal("DBLITERAL_CUBE_NAME", null, ".", "0123456789", -1, 21));
		add(new Literal("DBLITERAL_DIMENSION_NAME", null, ".", "0123456789", -1, 22));
		add(new Literal("DBLITERAL_HIERARCHY_NAME", null, ".", "0123456789", -1, 23));
		add(new Literal("DBLITERAL_LEVEL_NAME", null, ".", "0123456789", -1, 24));			
		add(new Literal("DBLITERAL_MEMBER_NAME", null, ".", "0123456789", -1, 25));
		add(new Literal("DBLITERAL_PROPERTY_NAME", null, ".", "0123456789", -1, 26));
		add(new Literal("DBLITERAL_QUOTE_SUFFIX", "]", null, null, -1, 28));
	}
	
    /**
     * Initialize the enumeration.
     */
    protected void init() {

        // The map is a TreeMap, so the entries it holds are kept sorted by key rather than by the
        // order of the add calls above.
        enumeration = new TreeMap<>();
        init = true;
    }
}
