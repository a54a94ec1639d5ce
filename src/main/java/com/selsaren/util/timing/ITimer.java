package com.selsaren.util.timing;

/**
 * Accumulates the durations of the periods it measures.
 */
public interface ITimer {

	/**
	 * @return the sum of the measured durations since the last clear, in nanoseconds
	 */
	long getCumulatedDuration();

	/**
	 * Resets the cumulated duration to zero.
	 */
	void clearAccumulated();

}
