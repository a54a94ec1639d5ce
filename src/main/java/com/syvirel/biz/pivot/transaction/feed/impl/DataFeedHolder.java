package com.syvirel.biz.pivot.transaction.feed.impl;

import com.selsaren.trove.impl.QIntObjectMap;
import com.syvirel.biz.pivot.transaction.feed.IDataFeed;
import com.syvirel.biz.pivot.transaction.feed.IDataFeedHolder;

import gnu.trove.map.TIntObjectMap;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * {@link IDataFeedHolder} implementation.
 *
 */
public class DataFeedHolder implements IDataFeedHolder {

	/** The {@link IDataFeed}s by IDs */
	protected final TIntObjectMap<IDataFeed> feeds;

	/**
	 * Constructor.
	 * 
	 * @param feeds the Collection of {@link IDataFeed}s
	 */
	public DataFeedHolder(List<IDataFeed> feeds) {
		// Keyed by feed ID and sized to the list, so lookups go by ID, never by position in the
		// list.
		this.feeds = new QIntObjectMap<>(-1, feeds.size());

		for (IDataFeed f : feeds) {
			// Two feeds with the same ID are rejected, so an ID always resolves to exactly one
			// feed.
			if (this.feeds.put(f.getId(), f) != null) {
				throw new IllegalArgumentException("2 feeds with the same id: " + f.getId());
			}
		}
	}

	/**
	 * @param id the feed ID
	 * @return the {@link IDataFeed} with the given ID
	 */
	public IDataFeed getFeed(int id) {
		// Returns null when no feed has this ID.
		return feeds.get(id);
	}

	/**
	 * @return an iterator over the held {@link IDataFeed}s
	 */
	public Iterator<IDataFeed> iterator() {
		// Iterates a copy taken from the map, so the order follows the map, not the constructor
		// list, and remove() throws UnsupportedOperationException.
		return Arrays.asList(feeds.values(new IDataFeed[0])).iterator();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DataFeedHolder [feeds=");
		builder.append(feeds);
		builder.append(']');
		return builder.toString();
	}

}
