package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.query.IMDXQuery;
import com.syvirel.biz.pivot.streaming.IMdxStreamIdentifier;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

/**
 * <p>
 * Standard implementation for the {@link IMdxStreamIdentifier} interface.
 *
 *
 */
/* Immutable */
public class MdxStreamIdentifier extends ActivePivotQueryStreamIdentifier implements IMdxStreamIdentifier {

	/** Precomputed MDX select statement */
	protected final ISelectStatement statement;

	/** Original query */
	protected final IMDXQuery mdxQuery;

	/** Precomputed hash code */
	protected final int hash;
	/** Whether identifiers case are checked */
	protected final boolean checkCase;

	/**
	 * Creates an identifier.
	 */
	public MdxStreamIdentifier(
			ISelectStatement statement,
			IMDXQuery query,
			IMultiVersionActivePivot pivot,
			IContextSnapshot snapshot,
			boolean checkCase) {
		super((IQuery) query, pivot, snapshot);
		this.statement = statement;
		this.mdxQuery = query;
		this.checkCase = checkCase;
		this.hash = computeHash(query.getContent(), snapshot, checkCase);
	}

	public ISelectStatement getSelectStatement() {
		return statement;
	}

	@Override
	public IMDXQuery getQuery() {
		return mdxQuery;
	}

	@Override
	public IContextSnapshot getContextSnapshot() {
		return queryContext;
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		// Identity
		if (obj == this) {
			return true;
		}

		// Null or class check
		if (obj == null || getClass() != obj.getClass())
			return false;

		// Hash check
		MdxStreamIdentifier other = (MdxStreamIdentifier) obj;
		// Equal hashes are necessary but not enough: the query text is still compared below.
		if (other.hash != hash) {
			return false;
		}

		// Context snapshot check
		IContextSnapshot snapshot = getContextSnapshot();
		IContextSnapshot osnapshot = other.getContextSnapshot();
		if (snapshot == null ? osnapshot != null : !snapshot.equals(osnapshot)) {
			return false;
		}

		// Compare MDX strings with a truncated equality, ignoring whites
		String mdx = mdxQuery.getContent();
		String omdx = other.mdxQuery.getContent();
		
		int len = mdx.length();
		int olen = omdx.length();
		int i = 0;
		int j = 0;

		// Skip initial white spaces
		while (i < len && Character.isWhitespace(mdx.charAt(i))) {
			i++;
		}
		while (j < olen && Character.isWhitespace(omdx.charAt(j))) {
			j++;
		}

		// Inside the loop, each side skips its run of whitespace and the next characters are
		// compared. For example, "a  b" matches "a b", but "ab" does not match "a b".
		while (i < len && j < olen) {

			char c;
			do {
				c = mdx.charAt(i++);
			} while (Character.isWhitespace(c) && i < len);

			char oc;
			do {
				oc = omdx.charAt(j++);
			} while (Character.isWhitespace(oc) && j < olen);
			
			// Trailing whitespace can only be reached at the end of a string, and it matches only
			// whitespace on the other side.
			if (Character.isWhitespace(c)) {
				if (!Character.isWhitespace(oc)) {
					return false;
				}
			} else if (areNotEqual(c, oc)) {
				// Different character
				return false;
			}
		}

		// Skip final white spaces
		while (i < len) {
			if (!Character.isWhitespace(mdx.charAt(i))) {
				return false;
			}
			i++;
		}
		while (j < olen) {
			if (!Character.isWhitespace(omdx.charAt(j))) {
				return false;
			}
			j++;
		}

		return true;
	}

	/**
	 * Compares the two characters taking the case sensitivity into account
	 * 
	 * @param c1 first character
	 * @param c2 second character
	 * @return <code>true</code> if they are not equal
	 */
	protected boolean areNotEqual(char c1, char c2) {
		if (checkCase) {
			return c1 != c2;
		}
		// Case-insensitive matching lowercases both characters, the same folding used by
		// computeHash, so equal identifiers always get equal hashes.
		return Character.toLowerCase(c1) != Character.toLowerCase(c2);
	}

	/**
	 * Computes the hash code from the content of the mdx query condensed take the case sensitivity into account
	 * 
	 * @param mdx content of the MDX query
	 * @param snapshot context snapshot of the query
	 * @param checkCase whether the case is taken into account
	 * @return the hash code
	 */
	protected static int computeHash(String mdx, IContextSnapshot snapshot, boolean checkCase) {
		int h = 0;
		
		int len = mdx.length();
		if (len > 0) {
			char c;
			boolean space = false;
			for (int i = 0; i < len; i++) {
				c = mdx.charAt(i);
				if (Character.isWhitespace(c)) {
					// Reduce white spaces
					space = true;
				} else {
					// Leading whitespace adds nothing because h is still 0, and any run of spaces
					// adds the same 12. For example, "a  b" and "a b" give the same hash.
					if (space && h!=0) {
						// A run of white spaces contributes a fixed value
						h = 31 * h + 12;
					}
					space = false;
					h = 31 * h + (checkCase ? c : Character.toLowerCase(c));
				}
			}
		}
		
		// The context snapshot is part of the hash, and equals compares snapshots too.
		h = 31 * h + (null != snapshot ? snapshot.hashCode() : 0);
		return h;
	}

}
