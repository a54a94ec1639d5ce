/*
 * Base handler for aggregate continuous events that holds the pivot version it works on and lazily
 * builds an info object describing itself. Subclasses supply the impact computation, the stream
 * key and the type. The first call to getInfo builds the info through createInfo under
 * double-checked locking, and later calls return that same cached instance. Equality and hashing
 * depend only on the concrete class and getType. The nested info class pairs a plugin key, filled
 * from getType, with a stream key and compares by both.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandler;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.IImpact;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Abstract asynchronous implementation of an {@link IAggregatesContinuousHandler}
 *
 */
public abstract class AAsyncAggregatesContinuousHandler<EventType> implements IAggregatesContinuousHandler<EventType> {

	private static final long serialVersionUID = 1L;

	protected final IActivePivotVersion pivot;
	/**
	 * Null until the first getInfo call; volatile so that an info published by one thread is
	 * visible to threads reading it outside the lock.
	 */
	protected volatile IAggregatesContinuousHandlerInfo info;
	
	/**
	 * Constructor
	 */
	public AAsyncAggregatesContinuousHandler(IActivePivotVersion pivot) {
		this.pivot = pivot;
	}
	
	/**
	 * Creates a new instance. Can be overriden by implementations to inject specific information for this provider
	 * 
	 * @return the created object
	 */
	protected IAggregatesContinuousHandlerInfo createInfo() {
		// Runs only from getInfo, so getType and getStreamKey are read once at first access, and
		// later changes to their values do not reach the cached info.
		return new AggregatesContinuousHandlerInfo(getType(), getStreamKey());
	}
	
	@Override
	public abstract Future<IImpact> computeImpactAsync(CountedCompleter<?> completer, ILocation location, EventType event);
	@Override
	public abstract String getStreamKey();
	@Override
	public abstract String getType();
	
	@Override
	public IAggregatesContinuousHandlerInfo getInfo() {
		IAggregatesContinuousHandlerInfo info;
		// The volatile field is read into a local, the lock is taken only while it is null, and
		// the check is repeated inside the lock so concurrent first callers create just one info.
		if ((info = this.info) == null){
			synchronized (this) {
				if ((info = this.info) == null){
					info = this.info = createInfo();
				}
			}
		}
		return info;
	}
	
	@Override
	public int hashCode() {
		// Matches equals, which compares only the type; two handlers of different classes with the
		// same type share a hash code but are not equal.
		return getType() == null ? 0 : getType().hashCode();
	}
	
	/**
	 * Two {@link AAsyncAggregatesContinuousHandler} of the same class are equal if their #getType are equal
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class check, so a subclass instance never equals an instance of its parent
		// class even when their types match.
		if (getClass() != obj.getClass())
			return false;
		AAsyncAggregatesContinuousHandler<?> other = (AAsyncAggregatesContinuousHandler<?>) obj;
		if (getType() == null) {
			if (other.getType() != null)
				return false;
		} else if (!getType().equals(other.getType()))
			return false;
		return true;
	}

	/**
	 * {@link AggregatesContinuousHandlerInfo}, an implementation of {@link IAggregatesContinuousHandlerInfo}
	 *
	 */
	protected static class AggregatesContinuousHandlerInfo implements IAggregatesContinuousHandlerInfo {
		/**
		 * Filled from getType when built by createInfo.
		 */
		protected final String pluginKey;
		protected final String streamKey;
		
		public AggregatesContinuousHandlerInfo(String pluginKey, String streamKey) {
			this.pluginKey = pluginKey;
			this.streamKey = streamKey;
		}

		@Override
		public String getPluginKey() {
			return pluginKey;
		}

		@Override
		public String getStreamKey() {
			return streamKey;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((pluginKey == null) ? 0 : pluginKey.hashCode());
			result = prime * result + ((streamKey == null) ? 0 : streamKey.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			AggregatesContinuousHandlerInfo other = (AggregatesContinuousHandlerInfo) obj;
			if (pluginKey == null) {
				if (other.pluginKey != null)
					return false;
			} else if (!pluginKey.equals(other.pluginKey))
				return false;
			if (streamKey == null) {
				if (other.streamKey != null)
					return false;
			} else if (!streamKey.equals(other.streamKey))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "AggregatesContinuousHandlerInfo [pluginKey=" + pluginKey + ", streamKey=" + streamKey + "]";
		}
	}
}
