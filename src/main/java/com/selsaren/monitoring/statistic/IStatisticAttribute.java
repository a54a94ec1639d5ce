package com.selsaren.monitoring.statistic;

import com.syvirel.fwk.format.IFormatter;

/**
 * Value of an attribute of a {@link IMonitoringStatistic}, with what is needed to write it and
 * read it back.
 */
public interface IStatisticAttribute {

	/**
	 * @return the type of the value, as defined by com.selsaren.store.Types
	 */
	int getType();

	/**
	 * @return the formatter writing the value, null if the value is written as is
	 */
	IFormatter getFormatter();

	/**
	 * @return the plugin key of the parser reading back a formatted value, null if none
	 */
	String getParser();

	/**
	 * @return true if the value is an array
	 */
	boolean isArray();

	/**
	 * @return the value, when it is an array
	 */
	Object[] asObjectArray();

	/**
	 * @return the value
	 */
	Object asObject();

}
