package com.syvirel.biz.pivot.impl;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PeriodicActivePivotSchemaRebuilder
	extends AActivePivotSchemaRebuilder<PeriodicActivePivotSchemaRebuilder> {

	/** Period */
	protected long period;

	/**
	 * Period setter.
	 * @param period the period between two consecutive cube rebuilds.
	 * @param unit the unit of measurement of the period.
	 * @return this.
	 */
	public PeriodicActivePivotSchemaRebuilder setPeriod(int period, TimeUnit unit) {
		// Stored in milliseconds to match the unit used when scheduling. If this setter is never
		// called the period stays 0, which scheduleAtFixedRate rejects with an
		// IllegalArgumentException.
		this.period = unit.toMillis(period);
		return this;
	}

	@Override
	protected ScheduledFuture<?> createAndSchedulePeriodicTask() {

		// Create cube rebuild task.
		final Runnable rebuildTask = new Runnable() {

			@Override
			public void run() {
				PeriodicActivePivotSchemaRebuilder.this.rebuild();
			}
		};

		// Schedule periodic task.
		return executor.scheduleAtFixedRate(rebuildTask, period, period, TimeUnit.MILLISECONDS);

	}

}
