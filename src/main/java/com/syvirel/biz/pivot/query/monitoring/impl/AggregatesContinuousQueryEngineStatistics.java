/*
 * Records timing statistics for a continuous query engine and exposes them as named monitoring
 * values. Five timing collectors are kept: registration, unregistration, whole-event processing,
 * update computation and update notification. Callers feed them either with a start time they
 * measured themselves (the endXxxWithStartTime methods) or with a begin/end pair (events and
 * notifications). Each published name is first registered in the constructor, then resolved
 * through getType and getValue, which turn the name into a reading from one collector. When query
 * timing collection is on, endEvent also sends a snapshot of the latest event, computation and
 * notification durations to QueryTimingCollector.
 */
package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.logging.impl.AggregatesContinuousQueryTiming;
import com.syvirel.fwk.logging.impl.QueryTimingCollector;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.AbstractStatistics;

/**
 * Continuous Queries Statistics.
 */
public class AggregatesContinuousQueryEngineStatistics extends AbstractStatistics implements IStatistics {

	/**
	 * Registration names: a count, the latest duration and the average duration, each read from
	 * registrationStatistics.
	 */
	public final static String REGISTRATIONS_COUNT = "Registrations - Count since statistics enabled";
	public final static  String LATEST_TIME_OF_REGISTRATIONS = "Registrations - latest (ms)";
	public final static  String AVG_TIME_OF_REGISTRATIONS = "Registrations - avg (ms)";

	/**
	 * Unregistration names mirror the registration ones and are read from
	 * unregistrationStatistics.
	 */
	public final static String UNREGISTRATIONS_COUNT = "Unregistrations - Count since statistics enabled";
	public final static  String LATEST_TIME_OF_UNREGISTRATIONS = "Unregistrations - latest (ms)";
	public final static  String AVG_TIME_OF_UNREGISTRATIONS = "Unregistrations - avg (ms)";

	/**
	 * The event count comes from eventProcessingTimingStatistics, which is fed by beginEvent and
	 * endEvent.
	 */
	public final static String EVENTS_COUNT = "Events - Count since statistics enabled";
	public final static String LATEST_EVENT_DURATION = "Events - Total time - latest (ms)";
	public final static String LATEST_UPDATE_COMPUTATION_DURATION = "Events - Update computation - latest (ms)";
	public final static String LATEST_UPDATE_NOTIFICATION_DURATION = "Events - Update publication - latest (ms)";

	/**
	 * Max readings keep the largest duration seen since the last reset, not the one from the
	 * latest event.
	 */
	public final static String MAX_EVENT_DURATION = "Events - Total time - max (ms)";
	public final static String MAX_UPDATE_COMPUTATION_DURATION = "Events - Update computation - max (ms)";
	public final static String MAX_UPDATE_NOTIFICATION_DURATION = "Events - Update publication - max (ms)";

	/**
	 * Average readings come from each collector's getAvgDuration and are returned as long values.
	 */
	public final static String AVG_EVENT_DURATION = "Events - Total time - avg (ms)";
	public final static String AVG_UPDATE_COMPUTATION_DURATION = "Events - Update computation - avg (ms)";
	public final static String AVG_UPDATE_NOTIFICATION_DURATION = "Events - Update publication - avg (ms)";

	// ------------------------------------------------------------------------
	// Fields
	// ------------------------------------------------------------------------

	protected EventStatistics registrationStatistics = new EventStatistics("Registration timing");
	protected EventStatistics unregistrationStatistics = new EventStatistics("Unregistration timing");
	/**
	 * Event processing and update notification use the begin/end style, so these collectors must
	 * keep the start time between the two calls themselves.
	 */
	protected EventStatisticsWithThreadLocal eventProcessingTimingStatistics = new EventStatisticsWithThreadLocal("Total event processing timing");
	protected EventStatistics updateComputationTimingStatistics = new EventStatistics("Update computation timing statistics");
	protected EventStatisticsWithThreadLocal updateNotificationTimingStatistics = new EventStatisticsWithThreadLocal("Update notification timing statistics");

	/**
	 * Constructor.
	 */
	public AggregatesContinuousQueryEngineStatistics() {
		// The no-argument constructor only supplies a default display name.
		this("Continuous Queries Statistics");
	}

	/**
	 * Constructor.
	 */
	public AggregatesContinuousQueryEngineStatistics(String name) {
		// Every name registered below needs a matching branch in getType and getValue; a
		// registered name without one falls through to the superclass handlers.
		super(name);

		registerStandaloneStatistic(REGISTRATIONS_COUNT);
		registerStandaloneStatistic(LATEST_TIME_OF_REGISTRATIONS);
		registerStandaloneStatistic(AVG_TIME_OF_REGISTRATIONS);

		registerStandaloneStatistic(UNREGISTRATIONS_COUNT);
		registerStandaloneStatistic(LATEST_TIME_OF_UNREGISTRATIONS);
		registerStandaloneStatistic(AVG_TIME_OF_UNREGISTRATIONS);

		registerStandaloneStatistic(EVENTS_COUNT);

		registerStandaloneStatistic(LATEST_EVENT_DURATION);
		registerStandaloneStatistic(LATEST_UPDATE_COMPUTATION_DURATION);
		registerStandaloneStatistic(LATEST_UPDATE_NOTIFICATION_DURATION);

		registerStandaloneStatistic(MAX_EVENT_DURATION);
		registerStandaloneStatistic(MAX_UPDATE_COMPUTATION_DURATION);
		registerStandaloneStatistic(MAX_UPDATE_NOTIFICATION_DURATION);

		registerStandaloneStatistic(AVG_EVENT_DURATION);
		registerStandaloneStatistic(AVG_UPDATE_COMPUTATION_DURATION);
		registerStandaloneStatistic(AVG_UPDATE_NOTIFICATION_DURATION);
	}

	// ------------------------------------------------------------------------
	// Statistics settings
	// ------------------------------------------------------------------------

	protected void enableStandaloneStatistics() {
		// Every collector is switched on before the reset, so all counts begin at zero from the
		// moment statistics are enabled.
		registrationStatistics.enableAll();
		unregistrationStatistics.enableAll();
		updateNotificationTimingStatistics.enableAll();
		updateComputationTimingStatistics.enableAll();
		eventProcessingTimingStatistics.enableAll();
		// The reset also clears readings left over from any earlier enabled period.
		reset();
	}

	protected void disableStandaloneStatistics() {
		registrationStatistics.disableAll();
		unregistrationStatistics.disableAll();
		updateNotificationTimingStatistics.disableAll();
		updateComputationTimingStatistics.disableAll();
		eventProcessingTimingStatistics.disableAll();
		// Disabling resets too, so readings taken after a disable show cleared collectors rather
		// than stale values.
		reset();

	}

	/**
	 * Clears the five collectors only; enabling or disabling is left unchanged.
	 */
	protected void reset() {
		registrationStatistics.reset();
		unregistrationStatistics.reset();
		eventProcessingTimingStatistics.reset();
		updateComputationTimingStatistics.reset();
		updateNotificationTimingStatistics.reset();
	}

	// ------------------------------------------------------------------------
	// Statistics access methods
	// ------------------------------------------------------------------------

	@Override
	protected Class<?> getType(String statisticName) {
		// Names are matched with equalsIgnoreCase, so two names that differ only in letter case
		// cannot be told apart. Every name handled here maps to Long.class, which matches the
		// boxed long returned by getValue.
		if(statisticName.equalsIgnoreCase(REGISTRATIONS_COUNT)) {
			return Long.class;
		}
		if(statisticName.equalsIgnoreCase(UNREGISTRATIONS_COUNT)) {
			return Long.class;
		}
		if(statisticName.equalsIgnoreCase(EVENTS_COUNT)) {
			return Long.class;
		}
		if(statisticName.equalsIgnoreCase(LATEST_TIME_OF_REGISTRATIONS)) {
			return Long.class;
		}
		if(statisticName.equalsIgnoreCase(AVG_TIME_OF_REGISTRATIONS)) {
			return Long.class;
		}
		if(statisticName.equalsIgnoreCase(LATEST_TIME_OF_UNREGISTRATIONS)) {
			return Long.class;
		}
		if(statisticName.equalsIgnoreCase(AVG_TIME_OF_UNREGISTRATIONS)) {
			return Long.class;
		}
		if(statisticName.equalsIgnoreCase(LATEST_EVENT_DURATION)) {
			return Long.class;
		}
		if(statisticName.equalsIgnoreCase(LATEST_UPDATE_COMPUTATION_DURATION)) {
			return Long.class;
		}
		if(statisticName.equalsIgnoreCase(LATEST_UPDATE_NOTIFICATION_DURATION)) {
			return Long.class;
		}
		if(statisticName.equalsIgnoreCase(MAX_EVENT_DURATION)) {
			return Long.class;
		}
		if(statisticName.equalsIgnoreCase(MAX_UPDATE_COMPUTATION_DURATION)) {
			return Long.class;
		}
		if(statisticName.equalsIgnoreCase(MAX_UPDATE_NOTIFICATION_DURATION)) {
			return Long.class;
		}
		if(statisticName.equalsIgnoreCase(AVG_EVENT_DURATION)) {
			return Long.class;
		}
		if(statisticName.equalsIgnoreCase(AVG_UPDATE_COMPUTATION_DURATION)) {
			return Long.class;
		}
		if(statisticName.equalsIgnoreCase(AVG_UPDATE_NOTIFICATION_DURATION)) {
			return Long.class;
		}
		// Names not listed here are resolved by the superclass.
		return super.getType(statisticName);
	}

	@Override
	protected Object getValue(String statisticName) throws Exception {
		// Branches are tried from top to bottom and the first match wins, so where two branches
		// test the same name, only the earlier one ever runs.
		if(statisticName.equalsIgnoreCase(REGISTRATIONS_COUNT)) {
			return getRegistrationCount();
		}
		if(statisticName.equalsIgnoreCase(LATEST_TIME_OF_REGISTRATIONS)) {
			return getLatestRegistrationDuration();
		}
		if(statisticName.equalsIgnoreCase(AVG_TIME_OF_REGISTRATIONS)) {
			return getAvgRegistrationDuration();
		}
		if(statisticName.equalsIgnoreCase(UNREGISTRATIONS_COUNT)) {
			return getUnregistrationCount();
		}
		if(statisticName.equalsIgnoreCase(LATEST_TIME_OF_UNREGISTRATIONS)) {
			return getLatestUnregistrationDuration();
		}
		if(statisticName.equalsIgnoreCase(AVG_TIME_OF_UNREGISTRATIONS)) {
			return getAvgUnregistrationDuration();
		}
		if(statisticName.equalsIgnoreCase(EVENTS_COUNT)) {
			return getEventCount();
		}
		if(statisticName.equalsIgnoreCase(LATEST_EVENT_DURATION)) {
			return getLatestEventDuration();
		}
		if(statisticName.equalsIgnoreCase(LATEST_UPDATE_COMPUTATION_DURATION)) {
			return getLatestUpdateComputationDuration();
		}
		if(statisticName.equalsIgnoreCase(LATEST_UPDATE_NOTIFICATION_DURATION)) {
			return getLatestUpdateNotificationDuration();
		}
		if(statisticName.equalsIgnoreCase(LATEST_EVENT_DURATION)) {
			return getMaxEventDuration();
		}
		if(statisticName.equalsIgnoreCase(LATEST_UPDATE_COMPUTATION_DURATION)) {
			return getMaxUpdateComputationDuration();
		}
		if(statisticName.equalsIgnoreCase(LATEST_UPDATE_NOTIFICATION_DURATION)) {
			return getMaxUpdateNotificationDuration();
		}
		if(statisticName.equalsIgnoreCase(AVG_EVENT_DURATION)) {
			return getAvgEventDuration();
		}
		if(statisticName.equalsIgnoreCase(AVG_UPDATE_COMPUTATION_DURATION)) {
			return getAvgUpdateComputationDuration();
		}
		if(statisticName.equalsIgnoreCase(AVG_UPDATE_NOTIFICATION_DURATION)) {
			return getAvgUpdateNotificationDuration();
		}
		if(statisticName.equalsIgnoreCase(MAX_EVENT_DURATION)) {
			return getMaxEventDuration();
		}
		if(statisticName.equalsIgnoreCase(MAX_UPDATE_COMPUTATION_DURATION)) {
			return getMaxUpdateComputationDuration();
		}
		if(statisticName.equalsIgnoreCase(MAX_UPDATE_NOTIFICATION_DURATION)) {
			return getMaxUpdateNotificationDuration();
		}

		// Unknown names fall through to the superclass, which may throw; this matches the throws
		// clause.
		return super.getValue(statisticName);
	}

	/**
	 * End continuous query registration timing from a start time.
	 * 
	 * @param startTime
	 *            the start time.
	 */
	public void endRegistrationTimingWithStartTime(long startTime) {
		// The start time comes from the caller, so it has to be taken on the same clock the
		// collector uses when it ends the timing.
		registrationStatistics.endTimingWithStartTime(startTime);
	}

	/**
	 * End continuous query unregistration timing from a start time.
	 * 
	 * @param startTime
	 *            the start time.
	 */
	public void endUnregistrationTimingWithStartTime(long startTime) {
		unregistrationStatistics.endTimingWithStartTime(startTime);
	}

	/**
	 * End compute result for a query timing from a start time.
	 * 
	 * @param startTime
	 *            the start time.
	 */
	public void endUpdateComputingTimingWithStartTime(long startTime) {
		updateComputationTimingStatistics.endTimingWithStartTime(startTime);
	}

	/**
	 * Begin epoch/event processing timing.
	 */
	public void beginEvent() {
		// Must come before endEvent on the same processing path, because the stored start time is
		// what endEvent measures against.
		eventProcessingTimingStatistics.beginTiming();
	}

	/**
	 * End epoch/event processing timing.
	 */
	public void endEvent(long epochId) {
		// The timing is recorded first, so the latest event duration read during logging already
		// includes this event.
		eventProcessingTimingStatistics.endTiming();
		// Logging is skipped when collection is off, which avoids building a timing record for
		// every event.
		if (QueryTimingCollector.isQueryTimingCollectingEnabled()) {
			logContinuousQueryTiming(epochId);
		}
	}

	/**
	 * Log Continuous query timing.
	 */
	protected void logContinuousQueryTiming(long epochId) {
		// The record is built inside a lambda, so the three durations are read when the collector
		// runs it, not when endEvent is called.
		QueryTimingCollector.collectTiming(QueryTimingCollector.QueryCategory.PIVOT_CONTINUOUS, () -> {
			// The computation and notification durations are whatever was recorded last; if no
			// update was computed or published for this epoch, they hold values from an earlier
			// one.
			long eventDuration = getLatestEventDuration();
			long updateComputationDuration = getLatestUpdateComputationDuration();
			long notificationDuration = getLatestUpdateNotificationDuration();
			// The record is marked realtime and tagged with a fixed engine type, so collected
			// records can be grouped by that type.
			AggregatesContinuousQueryTiming queryTime = new AggregatesContinuousQueryTiming();
			queryTime.setEpochId(epochId);
			queryTime.setRealtime(true);
			queryTime.setType("AGGREGATES_CONTINUOUS_QUERY_ENGINE");
			queryTime.setEventDuration(eventDuration);
			queryTime.setUpdateComputationDuration(updateComputationDuration);
			queryTime.setNotificationDuration(notificationDuration);
			return queryTime;
		});
	}

	/**
	 * Begin update notification timing.
	 */
	public void beginUpdateNotification() {
		// Pair with endUpdateNotification; like beginEvent, it relies on the collector to keep the
		// start time between the two calls.
		updateNotificationTimingStatistics.beginTiming();
	}

	/**
	 * End update notification timing.
	 */
	public void endUpdateNotification() {
		updateNotificationTimingStatistics.endTiming();
	}

	/**
	 * @return The overall number of continuous query registrations since the
	 *         last reset
	 */
	public long getRegistrationCount() {
		// The duration count rises by one for each ended timing, so it equals the number of
		// registrations recorded since the last reset.
		return registrationStatistics.getDurationCount();
	}

	/**
	 * @return The latest (ms) continuous query registration duration since the
	 *         last reset
	 */
	public long getLatestRegistrationDuration() {
		// Example: registrations that took 12 ms and then 5 ms leave a latest value of 5, while
		// the max reading elsewhere would be 12.
		return registrationStatistics.getLatestDuration();
	}

	/**
	 * @return The avg (ms) continuous query registration duration since the
	 *         last reset
	 */
	public long getAvgRegistrationDuration() {
		// The average is computed by the collector; for the 12 ms and 5 ms example it is about 8
		// ms, with the exact rounding left to the collector.
		return registrationStatistics.getAvgDuration();
	}

	/**
	 * @return The overall number of continuous query unregistrations since the
	 *         last reset
	 */
	public long getUnregistrationCount() {
		return unregistrationStatistics.getDurationCount();
	}

	/**
	 * @return The latest (ms) continuous query unregistration duration since
	 *         the last reset
	 */
	public long getLatestUnregistrationDuration() {
		return unregistrationStatistics.getLatestDuration();
	}

	/**
	 * @return The avg (ms) continuous query unregistration duration since the
	 *         last reset
	 */
	public long getAvgUnregistrationDuration() {
		return unregistrationStatistics.getAvgDuration();
	}
	
	/**
	 * @return overall number of events received by continuous query engine
	 *         since the last reset
	 */
	public long getEventCount() {
		// Counts ended event timings, so an event that was begun but never ended is not counted.
		return eventProcessingTimingStatistics.getDurationCount();
	}

	/**
	 * @return The latest event duration since the last reset
	 */
	public long getLatestEventDuration() {
		// Read both by getValue and by logContinuousQueryTiming, so it reports the same figure in
		// both places.
		return eventProcessingTimingStatistics.getLatestDuration();
	}

	/**
	 * @return The avg event duration since the last reset
	 */
	public long getAvgEventDuration() {
		return eventProcessingTimingStatistics.getAvgDuration();
	}
	
	/**
	 * @return The latest update computation duration since the last reset
	 */
	public long getLatestUpdateComputationDuration() {
		return updateComputationTimingStatistics.getLatestDuration();
	}
	
	/**
	 * @return The avg update computation duration since the last reset
	 */
	public long getAvgUpdateComputationDuration() {
		return updateComputationTimingStatistics.getAvgDuration();
	}

	/**
	 * @return The latest update notification duration since the last reset
	 */
	public long getLatestUpdateNotificationDuration() {
		return updateNotificationTimingStatistics.getLatestDuration();
	}

	/**
	 * @return The avg update notification duration since the last reset
	 */
	public long getAvgUpdateNotificationDuration() {
		return updateNotificationTimingStatistics.getAvgDuration();
	}

	/**
	 * @return The max event duration since the last reset
	 */
	public long getMaxEventDuration() {
		// The max readings are only reachable through the MAX_ names, because the earlier branches
		// in getValue capture the LATEST_ names first.
		return eventProcessingTimingStatistics.getMaxDuration();
	}
	
	/**
	 * @return The max update computation duration since the last reset
	 */
	public long getMaxUpdateComputationDuration() {
		return updateComputationTimingStatistics.getMaxDuration();
	}
	
	/**
	 * @return The max update notification duration since the last reset
	 */
	public long getMaxUpdateNotificationDuration() {
		return updateNotificationTimingStatistics.getMaxDuration();
	}
}
