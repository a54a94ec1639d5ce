package com.syvirel.biz.pivot.query.aggregates;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;
import com.syvirel.biz.pivot.IRebuildable;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Interface of the continuous query engine. All the coupeld NEW continuous query logic will lay here.
 * 
 */
public interface IAggregatesContinuousQueryEngine extends IMonitoredComponent, IStreamListener, IRebuildable<IVersion>, IExtendedPluginValue {
	/** Plugin key of the default continuous query engine */
	String DEFAULT_PLUGIN_KEY = "SYNC";

	/** Register a new query ( either a Get Aggregates or the internal multi one ) for computation */
	void register(IGetAggregatesContinuousQuery query);

	/** Unregister a query from computation */
	void unregister(IGetAggregatesContinuousQuery query);

	/** Register a new multi Get Aggregates query for computation */
	void register(IMultiGetAggregatesNotificationContinuousQuery query);

	/** Unregister a query from computation */
	void unregister(IMultiGetAggregatesNotificationContinuousQuery query);

	/**
	 * Fires an update caused by a stream. Return true is executed asynchronously. if false (or exception) is returned
	 * if the execution is synchronous, i.e. the onEvent call is blocking.
	 */
	@Override
	<EventType> boolean onEvent(IStream<EventType> stream, EventType event, IEpoch epoch);

	/**
	 * Resets the continuous query engine. If <code>onlyContinuousQueries</code> is <code>false</code> then all contributors
	 * are removed as well.
	 * 
	 * @param onlyContinuousQueries
	 *            Indicates whether the retained {@link IRegisteredGetAggregatesContinuousQuery queries} should be removed.
	 */
	void reset(boolean onlyContinuousQueries);

	/**
	 * Streams keyed by name; ensureStream adds to this map when a key is missing.
	 */
	Map<String, IStream<?>> getStreams();

	/**
	 * This method is invoked to ensure that the stream with the provided key is created.
	 */
	void ensureStream(String measureName);

	/**
	 * Merges the given dependencies with those already registered, typically the map returned by
	 * initAdditionalHandlers.
	 */
	void registerHandlersDependencies(Map<String, Set<IAggregatesContinuousHandlerInfo>> dependenciesInfosToAdd);

	/** Returns all currently registered queries */
	Collection<IRegisteredGetAggregatesContinuousQuery> getAllRegisteredQueries();

	/** @return true if the engine holds no registered query. */
	boolean isEmpty();
}
