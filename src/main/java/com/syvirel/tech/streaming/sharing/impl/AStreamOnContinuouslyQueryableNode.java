package com.syvirel.tech.streaming.sharing.impl;

import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.IContinuouslyQueryable;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.tech.streaming.IStream;
import com.syvirel.tech.streaming.sharing.IStreamIdentifier;

/**
 * Stream node whose query is a continuous query registered on a continuously queryable
 * component: the node listens to the continuous query and hands its updates to its streams.
 *
 * @param <S> the type of the streams
 * @param <Q> the type of query of the streams
 * @param <R> the type of the results of the continuous query
 * @param <U> the type of the updates of the continuous query
 */
public abstract class AStreamOnContinuouslyQueryableNode<S extends IStream<Q>, Q extends IQuery<?>, R, U extends IContinuousQueryUpdate<R>>
		extends AStreamNode<S, Q> implements IContinuousQueryListener<R, U> {

	/** serialVersionUID */
	private static final long serialVersionUID = -3530391281087893007L;

	/** The continuous query of the node */
	protected IContinuousQuery<R, U> cQuery;

	/** The component where the continuous query is registered */
	protected IContinuouslyQueryable cQueryable;

	/**
	 * @param identifier the identifier shared by the streams of this node
	 * @param originalQuery the query of the stream that made the node
	 */
	public AStreamOnContinuouslyQueryableNode(IStreamIdentifier identifier, Q originalQuery) {
		super(identifier, originalQuery);
	}

	@Override
	public synchronized boolean unregisterNode() {
		// An already stopped node returns here, so the continuous query is released only once.
		if (!super.unregisterNode()) {
			return false;
		}
		if (cQuery != null) {
			// The listeners go first, so the node gets no further updates while its query is being
			// unregistered.
			cQuery.removeAllListeners();
			if (cQueryable != null) {
				cQueryable.unregisterContinuousQuery(cQuery.getName());
			}
			// The fields are cleared so a later stop finds nothing to release. Since the base
			// class set needSynchronization, the next register runs forceSynchronizeNode again.
			cQuery = null;
			cQueryable = null;
		}
		return true;
	}
}
