package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;

import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Base interface for registry of handlers. Can be seen as a mapping from an
 * {@link IAggregatesContinuousHandlerInfo info} to an
 * {@link IAggregatesContinuousHandler aggregate handler}. The
 * AggregatesContinuousQueryEngine uses the registry to instantiate handlers
 * using the provided {@link IAggregatesContinuousHandlerInfo infos} but without being aware of
 * their actual types or configuration.
 * </p>
 * <p>
 * This interface is for internal use and for extenders, and should not be used
 * as is.
 * </p>
 * <ul>
 * <li>Not mean to be called from a vendor/integrator</li>
 * <li>DO NOT USE This class</li>
 * </ul>
 *
 */
@SuppressWarnings("javadoc")
public interface IAggregatesContinuousHandlerRegistry {

	/**
	 * Maps a dependency key to the handlers that depend on it; the sets may hold several handlers
	 * for one key.
	 */
	Map<String, Set<IAggregatesContinuousHandler<?>>> getHandlersDependencies();

	/**
	 * Same mapping as getHandlersDependencies, with infos in place of handlers, so dependencies
	 * can be compared without building any handler.
	 */
	Map<String, Set<IAggregatesContinuousHandlerInfo>> getHandlersInfoDependencies();

	/**
	 * Builds or returns the handler described by the info, with no caller needing to know its
	 * concrete type.
	 */
	IAggregatesContinuousHandler<?> getHandler(IAggregatesContinuousHandlerInfo info);

	/**
	 * Called at initialization only.
	 * Can register additional handlers as needed.
	 *
	 * @param provider
	 * 		the measure provider
	 * @param queryEngine
	 * 		the continuous query engine
	 * @return
	 * 		a map with the non-measure dependencies for the handlers
	 */
	Map<String, Set<IAggregatesContinuousHandlerInfo>> initAdditionalHandlers(IMeasuresProvider provider, IAggregatesContinuousQueryEngine queryEngine);

}
