package com.syvirel.fwk.monitoring.impl;

import java.util.Set;

/**
 * A named monitor giving indicators by key.
 */
public abstract class AbstractMonitor {

	/**
	 * Monitors are enabled, disabled and found by this name, so two monitors with one name under
	 * the same statistics share a single enabled state.
	 */
	protected final String name;

	protected AbstractMonitor(String name) {
		this.name = name;
	}

	/** @return the name of the monitor */
	public String getName() {
		return name;
	}

	/** @return the keys of the indicators */
	public abstract Set<String> getSupportedKeys();

	/**
	 * @param indicatorKey the key of an indicator
	 * @return the class of its value
	 */
	public abstract Class<?> getIndicatorClass(String indicatorKey);

	/**
	 * @param indicatorKey the key of an indicator
	 * @return its current value, or null if the key is not supported
	 */
	public abstract Object getIndicator(String indicatorKey);

	/** Clears the recorded values. */
	public abstract void reset();

	/**
	 * Returns the bare name, which is also the key used for the monitor in the set of enabled
	 * monitors.
	 */
	@Override
	public String toString() {
		return name;
	}

}
