package com.syvirel.biz.pivot.query.monitoring.impl;

/**
 * Object holding a timing labeled with an identifier. Timings for the continuous query monitoring are stored within objects of this class.
 */
public class TimingWithIdentifier {
	/** Predefined value for "no timing" */
	public final static TimingWithIdentifier DEFAULT_VALUE = new TimingWithIdentifier("", -1);

	/** Identifier (such as the path for {@link StreamNode}s for instance) */
	protected String id;

	/** Timing */
	protected long timing;

	/**
	 * Constructor.
	 *
	 * @param id
	 *            Identifier of the timing
	 * @param timing
	 *            Timing in ms
	 */
	public TimingWithIdentifier(String id, long timing) {
		// No check is made on either argument. A timing of -1 matches the "no timing" marker used
		// by DEFAULT_VALUE.
		this.id = id;
		this.timing = timing;
	}

	/**
	 * Getter.
	 *
	 * @return Timing of this object
	 */
	public long getTiming() {
		return this.timing;
	}

	/**
	 * Getter.
	 *
	 * @return Identifier of the timing
	 */
	public String getIdentifier() {
		return this.id;
	}

	/**
	 * Setter.
	 *
	 * @param timing
	 *            New timing of this object
	 */
	public void setTiming(long timing) {
		this.timing = timing;
	}

	/**
	 * Setter.
	 *
	 * @param id
	 *            New identifier of this object
	 */
	public void setIdentifier(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		// For example, id "a" with timing 12 prints "a: 12 ms".
		return String.format("%s: %d ms", this.id, this.timing);
	}
}
