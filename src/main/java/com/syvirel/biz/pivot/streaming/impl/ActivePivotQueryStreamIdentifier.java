/*
 * Identifies a query stream by three things: its query, the multi-version pivot it runs on, and a
 * snapshot of the query context. Two identifiers match only when all three are equal. The
 * constructor rejects a null pivot or context. equals and hashCode extend the parent's query-based
 * versions with both fields. The pivot is returned as the continuously queryable source.
 */
package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.streaming.IActivePivotStreamIdentifier;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.tech.streaming.sharing.impl.QueryStreamIdentifier;

/**
 * Associate a {@link IMultiVersionActivePivot} with its producing {@link IQuery}
 * <p>
 * {@link #equals(Object)} and {@link #hashCode()} take the pivot and the query context into account.
 * <p>
 * 
 */
public class ActivePivotQueryStreamIdentifier extends QueryStreamIdentifier implements IActivePivotStreamIdentifier {

	/** Associated multi-version active pivot */
	protected final IMultiVersionActivePivot pivot;

	/** Associated query context */
	protected final IContextSnapshot queryContext;

	/**
	 * Constructor
	 * 
	 * @param query
	 * @param pivot
	 * @param queryContext
	 */
	public ActivePivotQueryStreamIdentifier(IQuery<?> query, IMultiVersionActivePivot pivot, IContextSnapshot queryContext) {
		super(query);

		// These checks run after the parent constructor has taken the query. A missing pivot or
		// context fails at once with a NullPointerException carrying a formatted message.
		if (pivot == null) {
			throw new NullPointerException(MessageUtil.formMessage("streaming", "NPE_PIVOT", new Object[0]));
		}
		if (queryContext == null) {
			throw new NullPointerException(MessageUtil.formMessage("streaming", "NPE_QUERY_CONTEXT", new Object[0]));
		}

		this.pivot = pivot;
		this.queryContext = queryContext;
	}

	/**
	 * @see com.syvirel.tech.streaming.sharing.IStreamIdentifier#getContinuouslyQueryable()
	 */
	@Override
	public IMultiVersionActivePivot getContinuouslyQueryable() {
		return pivot;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the parent's hash so the query still counts, then mixes in the pivot and the
		// context with the multiplier 31. These are the same fields equals compares, so equal
		// identifiers hash alike.
		int result = super.hashCode();
		result = prime * result + ((pivot == null) ? 0 : pivot.hashCode());
		result = prime * result + ((queryContext == null) ? 0 : queryContext.hashCode());
		return result;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// This is an exact class comparison, not instanceof. A subclass instance never equals a
		// plain identifier, even when the query, pivot and context all match.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ActivePivotQueryStreamIdentifier other = (ActivePivotQueryStreamIdentifier) obj;
		if (pivot == null) {
			if (other.pivot != null) {
				return false;
			}
		} else if (!pivot.equals(other.pivot)) {
			return false;
		}
		if (queryContext == null) {
			if (other.queryContext != null) {
				return false;
			}
		} else if (!queryContext.equals(other.queryContext)) {
			return false;
		}
		return true;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Shows the pivot by its id. The pivot cannot be null here because the constructor rejects
		// null.
		return "ActivePivotQueryStreamIdentifier [pivot=" + pivot.getId() + ", query=" + query + ", queryContext=" + queryContext + "]";
	}

}
