package com.selsaren.monitoring.statistic.memory;

import com.selsaren.monitoring.statistic.IMonitoringStatistic;
import com.selsaren.monitoring.statistic.memory.visitor.IMemoryStatisticVisitor;

import java.util.Collection;

/**
 * Statistic of the memory used by a component, whose children describe its parts.
 */
public interface IMemoryStatistic extends IMonitoringStatistic {

	/**
	 * Narrowed so retained sizes can be summed over children without casts. Null still means no
	 * children.
	 */
	@Override
	Collection<? extends IMemoryStatistic> getChildren();

	/**
	 * @return the heap memory used by the component itself (children excluded), in bytes
	 */
	long getShallowOnHeap();

	/**
	 * @return the off-heap memory used by the component itself (children excluded), in bytes
	 */
	long getShallowOffHeap();

	/**
	 * @return the heap memory used by the component and its children, in bytes
	 */
	long getRetainedOnHeap();

	/**
	 * @return the off-heap memory used by the component and its children, in bytes
	 */
	long getRetainedOffHeap();

	/**
	 * Calls the method of the visitor matching the class of this statistic.
	 *
	 * @param visitor the visitor
	 * @return what the visitor returned
	 */
	<R> R accept(IMemoryStatisticVisitor<R> visitor);

}
