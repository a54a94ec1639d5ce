/*
 * Answers DISCOVER_KEYWORDS with one row per keyword: all Keyword values when there is no keyword
 * restriction, otherwise one row per restricted name that Keyword.valueOf resolves, in restriction
 * order.
 */
package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.constants.Keyword;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.pivot.mdx.meta.IMdxCube;

import java.util.Collection;

/**
 *
 * Implementation of a {@link IPivotDiscoveryHandler} for the 'DISCOVER_KEYWORDS' type.
 *
 */
public class Discover_KeywordsHandler extends APivotDiscoveryHandler {

	/**
	 * Serialization ID
	 */
	private static final long serialVersionUID = -7405331976081186319L;

	@Override
	protected void fillRowSet(IDiscovery discovery,
			IRowWriter writer,
			RestrictionHelper restrictionHelper, ICatalog catalog,
			IMdxCube cube) {

		final Collection<Object> keywordRestrictions = restrictionHelper.getRestriction(Discover_KeywordsDefinition.KEYWORD);

		// A null collection lists every keyword, while an empty one writes no rows at all.
		if (keywordRestrictions == null) {
			for (Keyword kw: Keyword.values()) {
				writer.write(Discover_KeywordsDefinition.KEYWORD, kw);
				writer.next();
			}
		} else {
			for (final Object keywordRestriction : keywordRestrictions) {

				// Each value is cast to String first, and nothing here removes repeats, so a name
				// restricted twice gives two rows.
				final Keyword kw = Keyword.valueOf((String)keywordRestriction);
				if (null != kw) {
					writer.write(Discover_KeywordsDefinition.KEYWORD, kw);
					writer.next();
				}
			}
		}
	}

	@Override
	public String getType() {
		return "DISCOVER_KEYWORDS";
	}

}
