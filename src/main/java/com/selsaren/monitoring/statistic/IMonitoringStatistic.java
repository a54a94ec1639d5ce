package com.selsaren.monitoring.statistic;

import java.util.Collection;
import java.util.Map;

/**
 * A named statistic made of attributes and of child statistics, forming a tree.
 */
public interface IMonitoringStatistic {

	/**
	 * @return the name of the statistic
	 */
	String getName();

	/**
	 * @return the attributes of the statistic, by name
	 */
	Map<String, IStatisticAttribute> getAttributes();

	/**
	 * @return the child statistics, null if none
	 */
	Collection<? extends IMonitoringStatistic> getChildren();

}
