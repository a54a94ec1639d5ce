/*
 * Processes stream events one at a time on the caller's thread. Because onEvent is synchronized on
 * the engine instance, events from all streams feeding this engine are handled serially. A
 * resetting event triggers reset instead of processing, and any other event is forwarded to
 * doOnEvent once a pivot version is resolved for it.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.query.aggregates.IResettingEvent;
import com.syvirel.biz.pivot.query.aggregates.IStream;

import java.util.Map;

/**
 * Extends {@link AAggregatesContinuousQueryEngine} to manage aggregates continuous queries in a
 * synchronous manner.
 */
public class SynchronousAggregatesContinuousQueryEngine extends AAggregatesContinuousQueryEngine {
	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** The plugin type */
	public static final String PLUGIN_KEY = "SYNC";
	
	/**
	 * Constructor
	 * @param activePivot the Active Pivot 
	 */
	public SynchronousAggregatesContinuousQueryEngine(final IMultiVersionActivePivot activePivot) {
		super(activePivot);
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}
	
	@Override
	public synchronized <EventType> boolean onEvent(IStream<EventType> stream, EventType event, IEpoch epoch) {
		if (isResetEvent(event)) {
			// The schema-changed flag is passed to reset, and the method returns without resolving
			// heads.
			reset(((IResettingEvent) event).hasSchemaChanged());
			return true;
		}

		// Retrieve the event head
		Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads = getEventHeads(event,epoch);
		
		IActivePivotVersion pivotVersion = getEventPivotVersion(event, epoch, heads);
		// A null version skips the event, but true is still returned, as it is on every path.
		if (pivotVersion != null) {
			// Forward
			doOnEvent(stream, event, pivotVersion, heads);
		}

		return true;
	}

}
