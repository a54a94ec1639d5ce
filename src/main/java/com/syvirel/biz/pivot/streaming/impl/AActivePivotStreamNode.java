package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.streaming.IActivePivotStreamIdentifier;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.tech.streaming.IStream;
import com.syvirel.tech.streaming.sharing.impl.AStreamOnContinuouslyQueryableNode;

/**
 * Default implementation of a ActivePivot stream publishing node.
 *
 *
 * @param <S> The type of stream actually running on the server side (must be subtype of <code>IStream</code>)
 * @param <Q> The type of queries supported by {@link IStream} running on server side 
 *            (must be a sub type of <code>IQuery</code>)
 * @param <R> The type of values appearing in the snapshots returned by the continuous query
 * @param <U> The type of continuous query updates sent by ActivePivot streams
 *            (must be a subtype of <code>IContinuousQueryUpdate</code>)
 */
public abstract class AActivePivotStreamNode<
		S extends IStream<Q>,
		Q extends IQuery<?>,
		R, 
		U extends IContinuousQueryUpdate<R>>
		extends AStreamOnContinuouslyQueryableNode<S, Q, R,U> {

	/** serialVersionUID */
	private static final long serialVersionUID = -2806625954947582316L;
	
	/**
	 * Kept with its narrower type so getIdentifier can return it without a cast; it is the same
	 * object passed to the superclass.
	 */
	protected final IActivePivotStreamIdentifier apIdentifer;

	/**
	 * Creates a new {@link AActivePivotStreamNode}.
	 * 
	 * @param identifier
	 *      The identifier of the underlying stream instance this node publishes from
	 * @param originalQuery
	 *      The original query at the origin of the creation of the underlying stream instance
	 */
	public AActivePivotStreamNode(IActivePivotStreamIdentifier identifier, Q originalQuery) {
		super(identifier, originalQuery);
		this.apIdentifer = identifier;
	}
	
	@Override
	public IActivePivotStreamIdentifier getIdentifier() {
		return apIdentifer;
	}
	
	@Override
	public String toString() {
		// Appends the original query so nodes sharing a type can be told apart in logs.
		return super.toString()+": "+originalQuery;
	}

}
