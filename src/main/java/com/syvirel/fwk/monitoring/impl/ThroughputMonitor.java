package com.syvirel.fwk.monitoring.impl;

import java.util.Collections;
import java.util.Set;

/**
 * Measures a throughput: the quantity recorded per second, from the first record after the last
 * reset to now. The indicator {@value #THROUGHPUT} is 0 before any record.
 */
public class ThroughputMonitor extends AbstractMonitor {

	/** Indicator key */
	public static final String THROUGHPUT = "THROUGHPUT";

	protected long total;

	protected long startNanos = -1;

	public ThroughputMonitor(String name) {
		super(name);
	}

	/**
	 * @param quantity the processed quantity
	 */
	public synchronized void record(long quantity) {
		if (startNanos < 0) {
			// The clock starts at the first record, not at construction or reset, so idle time
			// before it does not lower the rate.
			startNanos = System.nanoTime();
		}
		total += quantity;
	}

	@Override
	public Set<String> getSupportedKeys() {
		return Collections.singleton(THROUGHPUT);
	}

	@Override
	public Class<?> getIndicatorClass(String indicatorKey) {
		return Double.class;
	}

	@Override
	public synchronized Object getIndicator(String indicatorKey) {
		if (!THROUGHPUT.equals(indicatorKey)) {
			return null;
		}
		if (startNanos < 0) {
			return 0d;
		}
		// A floor of 1 ns avoids dividing by zero. For example, 500 recorded over 2e9 ns gives
		// 250.0 per second.
		final double seconds = Math.max(System.nanoTime() - startNanos, 1L) / 1e9;
		// This is the average since the first record, not a recent rate.
		return total / seconds;
	}

	@Override
	public synchronized void reset() {
		total = 0;
		startNanos = -1;
	}

}
