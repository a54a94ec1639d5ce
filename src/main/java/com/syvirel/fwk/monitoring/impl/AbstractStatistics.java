package com.syvirel.fwk.monitoring.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.syvirel.fwk.monitoring.IStatistics;

/**
 * Base of statistics. A statistic is either read on a monitor (an indicator of a registered
 * monitor), or standalone: computed by {@link #getValue(String)}. Monitors and standalone
 * statistics are enabled by name; all standalone statistics are enabled and disabled together,
 * through {@link #enableStandaloneStatistics()} and {@link #disableStandaloneStatistics()}.
 * Disabling a monitor resets it.
 */
public abstract class AbstractStatistics implements IStatistics {

	private static final Logger LOGGER = Logger.getLogger(AbstractStatistics.class.getName());

	protected final String name;

	/** Monitored statistics: name to monitor and indicator */
	protected final Map<String, MonitoredStatistic> monitoredStatistics = new LinkedHashMap<>();

	/** Standalone statistic names */
	protected final Set<String> standaloneStatistics = new LinkedHashSet<>();

	/** Names of the enabled monitors */
	protected final Set<String> enabledMonitors = Collections.synchronizedSet(new LinkedHashSet<String>());

	/** True when the standalone statistics are enabled */
	protected volatile boolean standaloneEnabled = false;

	protected AbstractStatistics(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param monitor the monitor
	 * @param indicatorKey the key of the indicator of the monitor
	 * @param statisticName the name of the statistic
	 */
	protected void registerMonitoredStatistic(AbstractMonitor monitor, String indicatorKey, String statisticName) {
		// Registering a name again replaces its monitor and indicator but keeps its first
		// position.
		monitoredStatistics.put(statisticName, new MonitoredStatistic(monitor, indicatorKey));
	}

	/**
	 * @param statisticName the name of a statistic computed by {@link #getValue(String)}
	 */
	protected void registerStandaloneStatistic(String statisticName) {
		standaloneStatistics.add(statisticName);
	}

	@Override
	public Collection<String> getStatisticNames() {
		// Monitored names come first, then standalone names, each in registration order. A name
		// registered both ways appears twice.
		final List<String> names = new ArrayList<>(monitoredStatistics.keySet());
		names.addAll(standaloneStatistics);
		return names;
	}

	@Override
	public boolean isEnabled() {
		return standaloneEnabled || !enabledMonitors.isEmpty();
	}

	@Override
	public boolean isEnabled(String key) {
		// Standalone names are checked first, so a standalone statistic hides a monitored
		// statistic or monitor of the same name. The same order holds in enable and disable.
		if (standaloneStatistics.contains(key)) {
			return standaloneEnabled;
		}
		// The state is kept per monitor, not per statistic. Enabling one statistic read on a
		// monitor enables every statistic read on that monitor.
		final AbstractMonitor monitor = findMonitor(key);
		return monitor != null && enabledMonitors.contains(monitor.getName());
	}

	@Override
	public void enable(String key) {
		if (standaloneStatistics.contains(key)) {
			// The hook runs only when the state changes, so repeated enable calls call
			// enableStandaloneStatistics at most once.
			if (!standaloneEnabled) {
				standaloneEnabled = true;
				enableStandaloneStatistics();
			}
			return;
		}
		final AbstractMonitor monitor = findMonitor(key);
		if (monitor != null) {
			enabledMonitors.add(monitor.getName());
		}
	}

	@Override
	public void disable(String key) {
		if (standaloneStatistics.contains(key)) {
			if (standaloneEnabled) {
				standaloneEnabled = false;
				disableStandaloneStatistics();
			}
			return;
		}
		final AbstractMonitor monitor = findMonitor(key);
		// Set.remove is true only if the monitor was enabled, so the monitor is reset only when it
		// actually gets switched off. Disabling it again keeps its values.
		if (monitor != null && enabledMonitors.remove(monitor.getName())) {
			monitor.reset();
		}
	}

	@Override
	public void enableAll() {
		// A monitor backing several statistics is visited once per statistic. The set ignores the
		// repeated names.
		for (MonitoredStatistic statistic : monitoredStatistics.values()) {
			enable(statistic.monitor.getName());
		}
		// Standalone statistics are also switched on when nothing is registered at all. This makes
		// isEnabled() true after enableAll() even on empty statistics.
		if (!standaloneStatistics.isEmpty() || monitoredStatistics.isEmpty()) {
			if (!standaloneEnabled) {
				standaloneEnabled = true;
				enableStandaloneStatistics();
			}
		}
	}

	@Override
	public void disableAll() {
		for (MonitoredStatistic statistic : monitoredStatistics.values()) {
			disable(statistic.monitor.getName());
		}
		if (standaloneEnabled) {
			standaloneEnabled = false;
			disableStandaloneStatistics();
		}
	}

	/** Called when the standalone statistics get enabled. Nothing by default. */
	protected void enableStandaloneStatistics() {
	}

	/** Called when the standalone statistics get disabled. Nothing by default. */
	protected void disableStandaloneStatistics() {
	}

	@Override
	public Object retrieveStatistic(String statisticName) {
		final MonitoredStatistic statistic = monitoredStatistics.get(statisticName);
		if (statistic != null) {
			return statistic.monitor.getIndicator(statistic.indicatorKey);
		}
		// Values are read whatever the enabled state. A failing getValue is logged and gives null,
		// so a reader asking for several statistics still gets the others.
		try {
			return getValue(statisticName);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot compute the statistic " + statisticName + " of " + name, e);
			return null;
		}
	}

	@Override
	public Class<?> getStatisticType(String statisticName) {
		return getType(statisticName);
	}

	/**
	 * @param statisticName the name of a statistic
	 * @return the type of its value: the class of the indicator for a monitored statistic,
	 *         {@link Object} otherwise
	 */
	protected Class<?> getType(String statisticName) {
		final MonitoredStatistic statistic = monitoredStatistics.get(statisticName);
		if (statistic != null) {
			return statistic.monitor.getIndicatorClass(statistic.indicatorKey);
		}
		return Object.class;
	}

	/**
	 * Computes a standalone statistic.
	 *
	 * @param statisticName the name of the statistic
	 * @return its value, null by default
	 * @throws Exception if it cannot be computed
	 */
	protected Object getValue(String statisticName) throws Exception {
		return null;
	}

	/**
	 * @param values values by key
	 * @return the values as texts "key=value", sorted by key
	 */
	protected static String[] convertResults(Map<String, ?> values) {
		// The TreeMap sorts by key, e.g. {b=2, a=1} gives ["a=1", "b=2"].
		final Map<String, ?> sorted = new TreeMap<>(values);
		final String[] result = new String[sorted.size()];
		int i = 0;
		for (Map.Entry<String, ?> entry : sorted.entrySet()) {
			result[i++] = entry.getKey() + "=" + entry.getValue();
		}
		return result;
	}

	/** @return the monitor of that name, or of the statistic of that name */
	protected AbstractMonitor findMonitor(String key) {
		// A statistic name is resolved before monitor names, so a statistic named like another
		// monitor resolves to its own monitor.
		final MonitoredStatistic statistic = monitoredStatistics.get(key);
		if (statistic != null) {
			return statistic.monitor;
		}
		// This is a linear scan, and the first statistic whose monitor has that name wins. It
		// returns null for an unknown key.
		for (MonitoredStatistic s : monitoredStatistics.values()) {
			if (s.monitor.getName().equals(key)) {
				return s.monitor;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}

	/** A statistic read on a monitor. */
	protected static class MonitoredStatistic {

		protected final AbstractMonitor monitor;

		protected final String indicatorKey;

		protected MonitoredStatistic(AbstractMonitor monitor, String indicatorKey) {
			this.monitor = monitor;
			this.indicatorKey = indicatorKey;
		}
	}

}
