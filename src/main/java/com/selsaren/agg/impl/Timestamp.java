package com.selsaren.agg.impl;

import com.selsaren.agg.ITimestamp;

import java.util.Date;

/**
 * A timestamp whose date is set when the update it marks is committed.
 */
public class Timestamp implements ITimestamp {

	private static final long serialVersionUID = 1L;

	/** The date, null until set */
	protected volatile Date date;

	/** Creates a timestamp with no date yet */
	public Timestamp() {
	}

	/**
	 * @param date the date of the update
	 */
	public Timestamp(Date date) {
		this.date = date;
	}

	@Override
	public Date getDate() {
		return date;
	}

	/**
	 * @param date the date of the update
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public String toString() {
		// Prints "null" while no date is set.
		return String.valueOf(date);
	}
}
