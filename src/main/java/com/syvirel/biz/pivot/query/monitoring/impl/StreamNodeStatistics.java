/*
 * Keeps three groups of timing statistics for a stream node, covering continuous query
 * registrations, unregistrations and received events, and exposes them as ten named Long
 * statistics. The constructor creates the three EventStatistics and registers every name. getType
 * and getValue are then asked by name, and each name is routed to a getter that reads count,
 * latest, average or, for events, maximum from the matching group. Callers end each timing by
 * passing its start time, and enabling or disabling resets all three groups.
 */
package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.AbstractStatistics;

/**
 * Continuous queries registration/unregistration and events reception timing
 * statistics at stream node level
 */
public class StreamNodeStatistics extends AbstractStatistics implements IStatistics {

	/**
	 * These strings are both the registered names and the keys that getType and getValue match
	 * ignoring case, so renaming one changes the exposed statistic name.
	 */
	public static final String REGISTRATIONS_COUNT = "Registrations - Count since statistics enabled";
	public static final String LATEST_TIME_OF_REGISTRATIONS = "Registrations - latest (ms)";
	public static final String AVG_TIME_OF_REGISTRATIONS = "Registrations - avg (ms)";

	public static final String UNREGISTRATIONS_COUNT = "Unregistrations - Count since statistics enabled";
	public static final String LATEST_TIME_OF_UNREGISTRATIONS = "Unregistrations - latest (ms)";
	public static final String AVG_TIME_OF_UNREGISTRATIONS = "Unregistrations - avg (ms)";

	public static final String EVENTS_COUNT = "Events - Count since statistics enabled";
	public static final String LATEST_EVENT_DURATION = "Events - latest (ms)";
	public static final String AVG_EVENT_DURATION = "Events - avg (ms)";
	public static final String MAX_EVENT_DURATION = "Events - max (ms)";

	/** Registration timing-related stats */
	protected EventStatistics registrationStatistics;

	/** Unregistration timing-related stats */
	protected EventStatistics unregistrationStatistics;

	/** Events reception timing-related stats */
	protected EventStatistics eventTimingStatistics;

	/**
	 * Default constructor
	 */
	public StreamNodeStatistics() {
		this("Stream node statistics");
	}

	public StreamNodeStatistics(String name) {
		super(name);

		// Every getter and end...WithStartTime call reads these fields, so they must be set before
		// the object is used.
		registrationStatistics = new EventStatistics("Registration timing statistics");
		unregistrationStatistics = new EventStatistics("Unregistration timing statistics");
		eventTimingStatistics = new EventStatistics("Total event timing statistics");

		// Each name registered here needs a branch in both getType and getValue below, otherwise
		// lookups for it fall through to the superclass.
		registerStandaloneStatistic(REGISTRATIONS_COUNT);
		registerStandaloneStatistic(LATEST_TIME_OF_REGISTRATIONS);
		registerStandaloneStatistic(AVG_TIME_OF_REGISTRATIONS);

		registerStandaloneStatistic(UNREGISTRATIONS_COUNT);
		registerStandaloneStatistic(LATEST_TIME_OF_UNREGISTRATIONS);
		registerStandaloneStatistic(AVG_TIME_OF_UNREGISTRATIONS);

		registerStandaloneStatistic(EVENTS_COUNT);
		registerStandaloneStatistic(LATEST_EVENT_DURATION);
		registerStandaloneStatistic(AVG_EVENT_DURATION);
		registerStandaloneStatistic(MAX_EVENT_DURATION);
	}

	/**
	 * Enables every statistic of the three groups and then resets them, so counts and timings
	 * start afresh from this point.
	 */
	protected void enableStandaloneStatistics() {
		registrationStatistics.enableAll();
		unregistrationStatistics.enableAll();
		eventTimingStatistics.enableAll();

		reset();
	}

	/**
	 * Mirrors enabling: all three groups are switched off, then reset.
	 */
	protected void disableStandaloneStatistics() {
		registrationStatistics.disableAll();
		unregistrationStatistics.disableAll();
		eventTimingStatistics.disableAll();

		reset();
	}

	/**
	 * Resets only the three EventStatistics; the registered names stay.
	 */
	protected void reset() {
		registrationStatistics.reset();
		unregistrationStatistics.reset();
		eventTimingStatistics.reset();
	}


	/**
	 * All ten names map to Long; any other name is handed to the superclass.
	 */
	@Override
	protected Class<?> getType(String statisticName) {
		if(statisticName.equalsIgnoreCase(REGISTRATIONS_COUNT)) {
			return Long.class;
		} else if(statisticName.equalsIgnoreCase(UNREGISTRATIONS_COUNT)) {
			return Long.class;
		} else if(statisticName.equalsIgnoreCase(EVENTS_COUNT)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(LATEST_TIME_OF_REGISTRATIONS)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(AVG_TIME_OF_REGISTRATIONS)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(LATEST_TIME_OF_UNREGISTRATIONS)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(AVG_TIME_OF_UNREGISTRATIONS)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(LATEST_EVENT_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(AVG_EVENT_DURATION)) {
			return Long.class;
		} else if (statisticName.equalsIgnoreCase(MAX_EVENT_DURATION)) {
			return Long.class;
		}

		return super.getType(statisticName);
	}

	/**
	 * Dispatches each registered name to its getter; durations come from the getters without InNs,
	 * matching the (ms) in the names, and counts come from getDurationCount.
	 */
	@Override
	protected Object getValue(String statisticName) throws Exception {
		if (statisticName.equalsIgnoreCase(LATEST_TIME_OF_REGISTRATIONS)) {
			return getLatestRegistrationDuration();
		} else if (statisticName.equalsIgnoreCase(AVG_TIME_OF_REGISTRATIONS)) {
			return getAvgRegistrationDuration();
		} else if (statisticName.equalsIgnoreCase(LATEST_TIME_OF_UNREGISTRATIONS)) {
			return getLatestUnregistrationDuration();
		} else if (statisticName.equalsIgnoreCase(AVG_TIME_OF_UNREGISTRATIONS)) {
			return getAvgUnregistrationDuration();
		} else if (statisticName.equalsIgnoreCase(LATEST_EVENT_DURATION)) {
			return getLatestEventDuration();
		} else if (statisticName.equalsIgnoreCase(AVG_EVENT_DURATION)) {
			return getAvgEventDuration();
		} else if (statisticName.equalsIgnoreCase(MAX_EVENT_DURATION)) {
			return getMaxEventDuration();
		} else if (statisticName.equalsIgnoreCase(REGISTRATIONS_COUNT)) {
			return getRegistrationCount();
		} else if(statisticName.equalsIgnoreCase(UNREGISTRATIONS_COUNT)) {
			return getUnregistrationCount();
		} else if(statisticName.equalsIgnoreCase(EVENTS_COUNT)) {
			return getEventCount();
		}

		return super.getValue(statisticName);
	}

	/**
	 * Ends a registration timing by handing its start time to the registration statistics, whose
	 * duration count backs getRegistrationCount.
	 */
	public void endRegistrationWithStartTime(long startTimeInNs) {
		this.registrationStatistics.endTimingWithStartTime(startTimeInNs);
	}

	public void endUnregistrationWithStartTime(long startTimeInNs) {
		this.unregistrationStatistics.endTimingWithStartTime(startTimeInNs);
	}

	/**
	 * Event timings feed the only group that also reports a maximum.
	 */
	public void endEventTimingWithStartTime(long startTimeInNs) {
		this.eventTimingStatistics.endTimingWithStartTime(startTimeInNs);
	}

	public long getRegistrationCount() {
		return this.registrationStatistics.getDurationCount();
	}

	public long getLatestRegistrationDuration() {
		return this.registrationStatistics.getLatestDuration();
	}

	public long getAvgRegistrationDuration() {
		return this.registrationStatistics.getAvgDuration();
	}

	public long getUnregistrationCount() {
		return this.unregistrationStatistics.getDurationCount();
	}

	public long getLatestUnregistrationDuration() {
		return this.unregistrationStatistics.getLatestDuration();
	}

	public long getAvgUnregistrationDuration() {
		return this.unregistrationStatistics.getAvgDuration();
	}

	public long getEventCount() {
		return this.eventTimingStatistics.getDurationCount();
	}

	public long getLatestEventDuration() {
		return this.eventTimingStatistics.getLatestDuration();
	}

	public long getAvgEventDuration() {
		return this.eventTimingStatistics.getAvgDuration();
	}

	public long getMaxEventDuration() {
		return this.eventTimingStatistics.getMaxDuration();
	}

	/**
	 * These InNs getters are not reachable through getValue; they read getLatestDurationInNs
	 * rather than getLatestDuration.
	 */
	public long getLatestRegistrationDurationInNs() {
		return this.registrationStatistics.getLatestDurationInNs();
	}

	public long getLatestUnregistrationDurationInNs() {
		return this.unregistrationStatistics.getLatestDurationInNs();
	}

	public long getLatestEventDurationInNs() {
		return this.eventTimingStatistics.getLatestDurationInNs();
	}
}
