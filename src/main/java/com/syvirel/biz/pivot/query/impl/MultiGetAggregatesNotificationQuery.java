package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.query.IMultiGetAggregatesNotificationQuery;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.fwk.query.impl.AQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The children list and the new-or-removed-members flag can each be set only once, either by the
 * full constructor or by the setters after deserialization.
 */
public class MultiGetAggregatesNotificationQuery extends AQuery<int[]> implements IMultiGetAggregatesNotificationQuery {

	private static final long serialVersionUID = -312290091544686258L;

	protected List<IGetAggregatesContinuousQuery> childrenGAQs = null;

	protected boolean newOrRemovedMembers = false;
	/**
	 * This is tracked separately because false is both the default and a valid value of the flag.
	 */
	protected boolean isNewOrRemovedMembersSet = false;
	/** The MDX query */
	protected String mdx;

	/**
	 * Empty constructor used when deserializing.
	 */
	public MultiGetAggregatesNotificationQuery() { }
	
	/**
	 * Constructor
	 * 
	 * @param childrenGAQs list of children {@link IGetAggregatesContinuousQuery} represented by the multi get aggregates notification query
	 * @param newOrRemovedMembersNotification whether to notify in case of new or removed members
	 * @param mdx the query
	 */
	public MultiGetAggregatesNotificationQuery(final List<IGetAggregatesContinuousQuery> childrenGAQs, boolean newOrRemovedMembersNotification, String mdx) {
		// The list is copied and wrapped, so later changes to the caller's list are not seen and
		// the returned list cannot be modified.
		this.childrenGAQs = Collections.unmodifiableList(new ArrayList<>(childrenGAQs));
		this.newOrRemovedMembers = newOrRemovedMembersNotification;
		this.isNewOrRemovedMembersSet = true;
		this.mdx = mdx;
	}

	@Override
	public String getMdx() {
		return this.mdx;
	}

	/**
	 * Unlike the other setters, this one has no once-only guard.
	 */
	public void setMdx(String mdx) {
		this.mdx = mdx;
	}

	@Override
	public List<IGetAggregatesContinuousQuery> getChildrenGAQs() {
		return this.childrenGAQs;
	}

	/**
	 * Sets the list of children {@link IGetAggregatesContinuousQuery}.
	 * Can only be called once; a {@code null} list is stored as an empty list.
	 * 
	 * @param children the children queries of this multi get query
	 * @throws IllegalStateException if this method is already called
	 */
	public void setChildrenGAQs(final List<IGetAggregatesContinuousQuery> children) throws IllegalStateException
	{
		// A null list means unset, so after the full constructor this always throws.
		if(null != this.childrenGAQs)
		{
			throw new IllegalStateException("Cannot set again the group");
		}

		if(null == children)
		{
			this.childrenGAQs = Collections.<IGetAggregatesContinuousQuery> emptyList();
		}
		else
		{
			// The list is stored as given without a copy, unlike in the constructor.
			this.childrenGAQs = children;
		}
	}

	@Override
	public boolean listenNewOrRemovedMembers() {
		return this.newOrRemovedMembers;
	}

	/**
	 * Set newOrRemovedMembers notification query property
	 * @param newOrRemovedMembers
	 */
	public void setNewOrRemovedMembers(boolean newOrRemovedMembers) throws IllegalStateException {
		// After the full constructor this always throws, because that constructor marks the flag
		// as set.
		if(this.isNewOrRemovedMembersSet)
		{
			throw new IllegalStateException("Cannot set again newOrRemovedMembers");
		}
		this.newOrRemovedMembers = newOrRemovedMembers;
		this.isNewOrRemovedMembersSet = true;
	}
	
	@Override
	public String getType() {
		return "MULTI_GET_AGGREGATES";
	}

	@Override
	public String toString() {
		return "MultiGetAggregatesNotificationQuery [childrenGAQs=" + childrenGAQs + ", newOrRemovedMembers=" + newOrRemovedMembers + ", isNewOrRemovedMembersSet=" + isNewOrRemovedMembersSet
				+ ", mdx=" + mdx + "]";
	}
}
