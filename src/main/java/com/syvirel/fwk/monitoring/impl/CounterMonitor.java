package com.syvirel.fwk.monitoring.impl;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts events by name. The indicator {@value #MAP} gives the counts by name, the indicator
 * {@value #ARRAY} the same as texts "name=count" sorted by name. Names given at construction are
 * counted from 0; other names appear on their first increment.
 */
public class CounterMonitor extends AbstractMonitor {

	/** Indicator keys */
	public static final String MAP = "MAP", ARRAY = "ARRAY";

	protected final String[] initialCounters;

	protected final ConcurrentMap<String, AtomicLong> counters = new ConcurrentHashMap<>();

	public CounterMonitor(String name, String... counters) {
		super(name);
		// The array is kept as given and read again on each reset.
		this.initialCounters = counters;
		// reset() seeds every initial counter at 0, so these names are reported before their first
		// increment.
		reset();
	}

	/**
	 * @param counter the name of the counter
	 * @param delta the amount to add
	 */
	public void increment(String counter, long delta) {
		// computeIfAbsent creates one AtomicLong per name, so concurrent first increments on a new
		// name add to the same counter. A negative delta decrements.
		counters.computeIfAbsent(counter, c -> new AtomicLong()).addAndGet(delta);
	}

	@Override
	public Set<String> getSupportedKeys() {
		return new LinkedHashSet<>(Arrays.asList(MAP, ARRAY));
	}

	@Override
	public Class<?> getIndicatorClass(String indicatorKey) {
		// Any key other than ARRAY, including unknown keys, reports Map.
		return ARRAY.equals(indicatorKey) ? String[].class : Map.class;
	}

	@Override
	public Object getIndicator(String indicatorKey) {
		// Each counter is read on its own into a map sorted by name.
		final Map<String, Long> values = new java.util.TreeMap<>();
		for (Map.Entry<String, AtomicLong> entry : counters.entrySet()) {
			values.put(entry.getKey(), entry.getValue().get());
		}
		if (MAP.equals(indicatorKey)) {
			return values;
		} else if (ARRAY.equals(indicatorKey)) {
			return AbstractStatistics.convertResults(values);
		}
		return null;
	}

	@Override
	public void reset() {
		// Names known only through increment disappear until they are incremented again.
		counters.clear();
		for (String counter : initialCounters) {
			counters.put(counter, new AtomicLong());
		}
	}

}
