package com.selsaren.monitoring.statistic.memory.visitor;

import com.selsaren.monitoring.statistic.memory.impl.BasicMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ChunkSetStatistic;
import com.selsaren.monitoring.statistic.memory.impl.CompositeMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DictionaryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.IndexStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ReferenceStatistic;

/**
 * Visitor of the memory statistics, one method per kind of statistic.
 *
 * @param <R> what the visit returns
 */
public interface IMemoryStatisticVisitor<R> {

	/**
	 * The overload is picked at compile time from the type of this in each accept, so every
	 * statistic class needs an overload here and its own accept.
	 */
	R visit(BasicMemoryStatistic basicMemoryStatistic);

	R visit(CompositeMemoryStatistic compositeMemoryStatistic);

	R visit(ChunkSetStatistic chunkSetStatistic);

	R visit(ReferenceStatistic referenceStatistic);

	R visit(IndexStatistic indexStatistic);

	R visit(DictionaryStatistic dictionaryStatistic);

}
