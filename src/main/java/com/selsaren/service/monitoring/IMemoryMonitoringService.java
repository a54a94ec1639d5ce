package com.selsaren.service.monitoring;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;

/**
 * Reports the memory the program uses.
 *
 */
public interface IMemoryMonitoringService {

	/** @return the statistic of the memory used, component by component */
	IMemoryStatistic getMemoryStatistic();

}
