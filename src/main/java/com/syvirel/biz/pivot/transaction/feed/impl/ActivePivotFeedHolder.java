package com.syvirel.biz.pivot.transaction.feed.impl;

import com.selsaren.agg.impl.Timestamp;
import com.syvirel.biz.pivot.transaction.feed.IActivePivotDataFeedHolder;
import com.syvirel.biz.pivot.transaction.feed.IDataFeed;

import gnu.trove.map.TIntIntMap;

import java.util.List;

/**
 * {@link IActivePivotDataFeedHolder} implementation.
 *
 */
public class ActivePivotFeedHolder extends DataFeedHolder implements IActivePivotDataFeedHolder {

	/** The fact feed ID */
	protected final int factFeedId;
	/** Map from {@link IHierarchy} ordinal to {@link IDataFeed} ID */
	protected final TIntIntMap hierarchyToFeedMapping;
	/** The transaction timestamp */
	protected final Timestamp timestamp;

	/**
	 * Constructor.
	 * 
	 * @param factFeedId the fact feed ID
	 * @param hierarchyToFeedMapping the map from {@link IHierarchy} ordinal to {@link IDataFeed} ID
	 * @param feeds the {@link IDataFeed}s
	 * @param timestamp the timestamp
	 */
	public ActivePivotFeedHolder(
			int factFeedId,
			TIntIntMap hierarchyToFeedMapping,
			List<IDataFeed> feeds,
			Timestamp timestamp) {
		super(feeds);
		this.factFeedId = factFeedId;
		this.hierarchyToFeedMapping = hierarchyToFeedMapping;
		this.timestamp = timestamp;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IDataFeed getFactFeed() {
		// factFeedId is looked up as a key in the ID-keyed feed map, not as a list index; if no
		// feed has that ID this returns null.
		return feeds.get(factFeedId);
	}

	/**
	 * @param hierOrdinal the {@link IHierarchy} ordinal
	 * @return the {@link IDataFeed} mapped to the given hierarchy
	 */
	public IDataFeed getHierarchyFeed(int hierOrdinal) {
		// An unmapped ordinal makes TIntIntMap.get return the map's no-entry value, which is then
		// looked up as a feed ID.
		return getFeed(hierarchyToFeedMapping.get(hierOrdinal));
	}

	/**
	 * @return the transaction timestamp
	 */
	public Timestamp getTimestamp() {
		return timestamp;
	}

}
