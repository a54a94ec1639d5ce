/*
 * Answers DISCOVER_LITERALS with one row per literal registered as an ILiteral plugin, or, when
 * the request restricts the literal name, one row per restricted name the registry resolves.
 * Catalog and cube are ignored.
 */
package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.ILiteral;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.fwk.Registry;
import com.syvirel.pivot.mdx.meta.IMdxCube;

import java.util.Collection;

/**
 *
 * Implementation of a {@link IPivotDiscoveryHandler} for the 'DISCOVER_LITERALS' type.
 *
 */
public class Discover_LiteralsHandler extends APivotDiscoveryHandler {

	/**
	 * Serialization ID
	 */
	private static final long serialVersionUID = -1683221448459475521L;

	@Override
	protected void fillRowSet(IDiscovery discovery,
			IRowWriter writer,
			RestrictionHelper restrictionHelper, ICatalog catalog,
			IMdxCube cube) {

		final Collection<Object> literalRestrictions = restrictionHelper.getRestriction(Discover_LiteralsDefinition.LITERAL_NAME);

		// A null collection lists every registered literal; an empty one writes no rows.
		if (literalRestrictions == null) {
			for(ILiteral literal : Registry.getPlugin(ILiteral.class).values() ){
				// Both branches write the same six columns in the same order, so a column added to
				// one must be added to the other to keep rows uniform.
				writer.write(Discover_LiteralsDefinition.LITERAL_NAME,literal.key());
				writer.write(Discover_LiteralsDefinition.LITERAL_VALUE,literal.getValue());
				writer.write(Discover_LiteralsDefinition.LITERAL_INVALID_CHARS,literal.getInvalidChars());
				writer.write(Discover_LiteralsDefinition.LITERAL_INVALID_STARTING_CHARS,literal.getInvalidStartingChars());
				writer.write(Discover_LiteralsDefinition.LITERAL_MAX_LENGTH,literal.getMaxLength());
				writer.write(Discover_LiteralsDefinition.LITERAL_NAME_ENUM_VALUE,literal.getEnumValue());
				// next is called once per literal, so the row count equals the number of
				// registered literals.
				writer.next();
			}
		} else {
			for (final Object literalRestriction : literalRestrictions) {

				// Looked up by name for each restriction value after a String cast; a null result
				// writes no row, and a name restricted twice gives two rows.
				final ILiteral literal = Registry.getPlugin(ILiteral.class).valueOf((String)literalRestriction);
				if (null != literal) {
					writer.write(Discover_LiteralsDefinition.LITERAL_NAME,literal.key());
					writer.write(Discover_LiteralsDefinition.LITERAL_VALUE,literal.getValue());
					writer.write(Discover_LiteralsDefinition.LITERAL_INVALID_CHARS,literal.getInvalidChars());
					writer.write(Discover_LiteralsDefinition.LITERAL_INVALID_STARTING_CHARS,literal.getInvalidStartingChars());
					writer.write(Discover_LiteralsDefinition.LITERAL_MAX_LENGTH,literal.getMaxLength());
					writer.write(Discover_LiteralsDefinition.LITERAL_NAME_ENUM_VALUE,literal.getEnumValue());
					writer.next();
				}
			}
		}
	}

	@Override
	public String getType() {
		return "DISCOVER_LITERALS";
	}

}
