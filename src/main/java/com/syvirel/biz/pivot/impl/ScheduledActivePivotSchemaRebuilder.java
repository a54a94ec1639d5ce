package com.syvirel.biz.pivot.impl;

import java.util.Calendar;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Schema rebuilder scheduling periodic schema rebuilding. 
 * The rebuild can be aligned on a given minute of the hour, hour of the day and day of the week.
 * 
 */
public class ScheduledActivePivotSchemaRebuilder extends AActivePivotSchemaRebuilder<ScheduledActivePivotSchemaRebuilder> {

	/** Value when the parameter is undefined and will not be used as scheduling constraint */
	protected static final int UNDEFINED = -1;

	/** 1 minute in milliseconds */
	protected static final long MS_IN_MINUTE = 1000l * 60;
	/** 1 hour in milliseconds */
	protected static final long MS_IN_HOUR = 1000l * 60 * 60;
	/** 1 day in milliseconds */
	protected static final long MS_IN_DAY = 1000l * 60 * 60 * 24;
	/** 1 week in milliseconds */
	protected static final long MS_IN_WEEK = 1000l * 60 * 60 * 24 * 7;

	/** Day of the week at which to update. See {@link Calendar} field constants */
	protected int scheduledDayOfWeek = UNDEFINED;
	/** Hour of the day at which to update */
	protected int scheduledHour = UNDEFINED;
	/** Minute of the hour at which to update */
	protected int scheduledMinute = UNDEFINED;

	/** Set the day of the week to which the task execution should time aligned. */
	public ScheduledActivePivotSchemaRebuilder setScheduledDayOfWeek(int scheduledDayOfWeek) {
		// UNDEFINED (-1) leaves this field out of the scheduling constraints.
		this.scheduledDayOfWeek = scheduledDayOfWeek;
		return this;
	}

	/** Set the hour of the day to which the task execution should time aligned. */
	public ScheduledActivePivotSchemaRebuilder setScheduledHour(int scheduledHour) {
		this.scheduledHour = scheduledHour;
		return this;
	}

	/** Set the minute of the hour to which the task execution should time aligned. */
	public ScheduledActivePivotSchemaRebuilder setScheduledMinute(int scheduledMinute) {
		this.scheduledMinute = scheduledMinute;
		return this;
	}

	/**
	 * Associates a period to the delay before the first scheduled execution.
	 */
	protected static class RateSchedule {

		/** Task execution start delay */
		protected final long delay;
		/** Time interval between task executions */
		protected final long period;

		/**
		 * Constructor
		 * @param startDelay Task execution start delay
		 * @param period Time interval between task executions
		 */
		public RateSchedule(long startDelay, long period) {
			this.delay = startDelay;
			this.period = period;
		}

		/**
		 * @return the delay before the first execution.
		 */
		public long getStartDelay() {
			return delay;
		}

		/**
		 * @return the period
		 */
		public long getPeriod() {
			return period;
		}
	}


	/**
	 * Schedules the rebuild at fixed rate using the configured scheduling fields.
	 */
	@Override
	protected ScheduledFuture<?> createAndSchedulePeriodicTask() {

		// Create the runnable
		Runnable rebuildTask = new Runnable() {
			@Override
			public void run() {
				rebuild();
			}
		};

		// Compute the first launch delay and push period
		RateSchedule schedule = computeSchedule(scheduledDayOfWeek, scheduledHour, scheduledMinute, Calendar.getInstance());

		// Schedule the task for periodic execution
		return executor.scheduleAtFixedRate(
				rebuildTask, 
				schedule.getStartDelay(), 
				schedule.getPeriod(), 
				TimeUnit.MILLISECONDS);
	}

	/**
	 * Computes a {@linkplain RateSchedule} of the first future execution.
	 * 
	 * @return the initial delay and period of the input schedule
	 */
	protected static RateSchedule computeSchedule(int scheduledDayOfWeek, int scheduledHour, int scheduledMinute, Calendar from) {

		// Ensure there is enough information
		if(scheduledMinute==UNDEFINED){
			// Minute alignment is mandatory. The hourly period is the coarsest schedule this
			// method can build.
			throw new IllegalArgumentException("The scheduledMinutes field must be set");
		}
		// A weekly slot needs a full time of day. With the hour unset, the day loop would keep
		// whatever hour the minute step left.
		if(scheduledHour==UNDEFINED && scheduledDayOfWeek!=UNDEFINED) {
			throw new IllegalArgumentException("Cannot define the day of the week without defining the hour");
		}

		// Init
		long firstPush = 0;
		long pushPeriod = 0;
		// The given Calendar is advanced in place, so the caller's instance ends at the first run
		// time.
		Calendar cal = from;

		// Compute the start delay and period according to the scheduling fields
		pushPeriod = MS_IN_HOUR;
		// Minutes
		while (!(cal.get(Calendar.MINUTE) == scheduledMinute)) {
			// Steps one minute at a time until the exact value matches, so minute must be 0-59.
			// The seconds of from are not counted. Example: from 10:45 with minute 30 gives 45
			// steps, reaching 11:30.
			cal.add(Calendar.MINUTE, 1);
			firstPush += MS_IN_MINUTE;
		}
		// Hours
		if(scheduledHour!=UNDEFINED){
			pushPeriod = MS_IN_DAY;
			// Runs after the minute alignment, and adding hours keeps the minute. Continuing the
			// example with hour 9: 22 more steps to 9:30, for a total delay of 22h45m and a period
			// of one day.
			while (!(cal.get(Calendar.HOUR_OF_DAY) == scheduledHour)) {
				cal.add(Calendar.HOUR_OF_DAY, 1);
				firstPush += MS_IN_HOUR;
			}
		}
		// Days
		if(scheduledDayOfWeek!=UNDEFINED){
			pushPeriod = MS_IN_WEEK;
			// Adding days keeps the hour and minute. The day must be a Calendar DAY_OF_WEEK
			// constant.
			while (!(cal.get(Calendar.DAY_OF_WEEK) == scheduledDayOfWeek)) {
				cal.add(Calendar.DAY_OF_WEEK, 1);
				firstPush += MS_IN_DAY;
			}
		}

		// The delay is 0 when from already sits on the scheduled slot.
		return new RateSchedule(firstPush, pushPeriod);

	}
}
