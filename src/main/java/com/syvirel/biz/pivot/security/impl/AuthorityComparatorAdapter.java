package com.syvirel.biz.pivot.security.impl;

import com.syvirel.biz.pivot.security.IAuthorityComparator;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders roles with any comparator.
 */
public class AuthorityComparatorAdapter implements IAuthorityComparator, Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = 2931870164012361468L;

	/** The comparator that orders the roles */
	protected final Comparator<? super String> comparator;

	/**
	 * @param comparator the comparator that orders the roles
	 */
	public AuthorityComparatorAdapter(Comparator<? super String> comparator) {
		// Serializing this adapter serializes the comparator too, so a comparator that is not
		// Serializable makes serialization fail.
		this.comparator = comparator;
	}

	@Override
	public int compare(String authority1, String authority2) {
		return comparator.compare(authority1, authority2);
	}
}
