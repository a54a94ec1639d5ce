package com.syvirel.tech.streaming.sharing.impl;

import com.syvirel.fwk.query.IContinuouslyQueryable;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.tech.streaming.sharing.IStreamIdentifier;

/**
 * Identifier of the streams of a query: streams of equal queries share a node. The subclasses add
 * the component the query runs on.
 */
public class QueryStreamIdentifier implements IStreamIdentifier {

	/** serialVersionUID */
	private static final long serialVersionUID = -1498541839410813498L;

	/** The query of the identified streams */
	protected final IQuery<?> query;

	/**
	 * @param query the query of the identified streams
	 */
	public QueryStreamIdentifier(IQuery<?> query) {
		this.query = query;
	}

	/** @return the query of the identified streams */
	public IQuery<?> getQuery() {
		return query;
	}

	/**
	 * A query alone does not name the component it runs on: the subclasses that know it give it.
	 */
	@Override
	public IContinuouslyQueryable getContinuouslyQueryable() {
		return null;
	}

	@Override
	public int hashCode() {
		// A null query hashes to 31, consistent with equals, which treats two null queries as
		// equal.
		return 31 + ((query == null) ? 0 : query.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Comparing classes means a subclass identifier never equals a base one, even with an
		// equal query. Subclasses that add fields must override equals and hashCode to include
		// them.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final QueryStreamIdentifier other = (QueryStreamIdentifier) obj;
		return query == null ? other.query == null : query.equals(other.query);
	}

	@Override
	public String toString() {
		return "QueryStreamIdentifier [query=" + query + "]";
	}
}
