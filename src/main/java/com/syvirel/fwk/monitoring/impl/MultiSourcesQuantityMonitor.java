package com.syvirel.fwk.monitoring.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Records quantities per source: each indicator is a map from the source to the indicator of
 * that source's quantities (see {@link QuantityMonitor}).
 */
public class MultiSourcesQuantityMonitor extends AbstractMonitor {

	protected final Map<String, QuantityMonitor> monitors = new LinkedHashMap<>();

	public MultiSourcesQuantityMonitor(String name) {
		super(name);
	}

	/**
	 * @param source the source of the quantity
	 * @param quantity the quantity
	 */
	public synchronized void record(String source, long quantity) {
		// Each source gets its own QuantityMonitor on its first record, named with the source,
		// e.g. "io - disk".
		monitors.computeIfAbsent(source, s -> new QuantityMonitor(name + " - " + s)).record(quantity);
	}

	/**
	 * Forgets the quantities of a source.
	 *
	 * @param source the source
	 */
	public synchronized void removeSource(String source) {
		// An unknown source is ignored.
		monitors.remove(source);
	}

	@Override
	public Set<String> getSupportedKeys() {
		return QuantityMonitor.KEYS;
	}

	@Override
	public Class<?> getIndicatorClass(String indicatorKey) {
		return Map.class;
	}

	@Override
	public synchronized Object getIndicator(String indicatorKey) {
		if (!QuantityMonitor.KEYS.contains(indicatorKey)) {
			return null;
		}
		// Sources keep first-record order. A source exists only after a record, so no value here
		// is null.
		final Map<String, Object> result = new LinkedHashMap<>();
		for (Map.Entry<String, QuantityMonitor> entry : monitors.entrySet()) {
			result.put(entry.getKey(), entry.getValue().getIndicator(indicatorKey));
		}
		return result;
	}

	@Override
	public synchronized void reset() {
		// Reset drops the sources entirely instead of resetting each one.
		monitors.clear();
	}

}
