package com.syvirel.biz.pivot.security.impl;

import com.syvirel.biz.pivot.security.IAuthorityComparator;
import com.syvirel.biz.pivot.security.IEntitlement;
import com.syvirel.biz.pivot.security.IEntitlementsProvider;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;
import com.syvirel.fwk.security.ISecurityDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A simple, abstract implementation of a {@link IEntitlementsProvider} for role-based applications.
 */
public abstract class ABasicEntitlementsProvider implements IEntitlementsProvider {

	/**
	 * Comparator of the authorities
	 */
	protected IAuthorityComparator authorityComparator = new AuthorityComparatorAdapter(new NaturalOrderComparator());

	/**
	 * Setter for the authority comparator.
	 *
	 * @param authorityComparator the comparator to use, must not be <code>null</code>
	 */
	public void setAuthorityComparator(IAuthorityComparator authorityComparator) {
		// A null comparator would otherwise only fail later, inside the sort in
		// getSortedAuthorities, so it is rejected here.
		if(null == authorityComparator) {
			throw new NullPointerException();
		}
		this.authorityComparator = authorityComparator;
	}

	/** {@inheritDoc} */
	@Override
	public List<IEntitlement> retrieveEntitlements(ISecurityDetails securityDetail) {
		final List<String> identifiers = new ArrayList<String>();

		// Sorted authorities come first and the user name is appended last, so the concrete
		// provider sees the user's own identifier after every role.
		final Collection<String> grantedAuthorities = getSortedAuthorities(securityDetail);
		// A null authority collection is treated like an empty one, so the user name alone is
		// still looked up.
		if(grantedAuthorities != null) {
			identifiers.addAll(grantedAuthorities);
		}
		
		final String userName = securityDetail.getUserName();
		if(userName != null) {
			identifiers.add(userName);
		}

		return retrieveEntitlements(identifiers);
	}

	/**
	 * Get a sorted list of granted roles
	 */
	protected List<String> getSortedAuthorities(ISecurityDetails securityDetail) {
		// Get the user roles
		final Collection<String> grantedRoles = securityDetail.getGrantedAuthorities();
		// Null is passed through rather than turned into an empty list; retrieveEntitlements
		// checks for it.
		if(null == grantedRoles) {
			return null;
		}
		// The granted collection is copied before sorting so the security details themselves are
		// never reordered.
		final List<String> result = new ArrayList<String>(grantedRoles);
		// Sort them with respect to the comparator
		Collections.sort(result, authorityComparator);

		return result;
	}

	/**
	 * Get the entitlements (security) associated to a user or its role(s)
	 */
	protected abstract List<IEntitlement> retrieveEntitlements(Collection<String> identifiers);
}
