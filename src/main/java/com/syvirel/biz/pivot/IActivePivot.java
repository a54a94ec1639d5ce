package com.syvirel.biz.pivot;

import com.selsaren.pivot.cube.provider.IAggregateProvider;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.IQueryable;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.query.UnsupportedQueryException;

import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountedCompleter;

/**
 * The ActivePivot interface defines the query API of
 * analytics engines. Each IActivePivot is attached to one IActivePivotSchema and one
 * {@link #getAggregateProvider() aggregate store}.
 */
public interface IActivePivot extends IQueryable {

	/**
	 * The name of the package containing all supported queries.
	 */
	public static final String SUPPORTED_QUERIES_PACKAGE = "com.syvirel.biz.pivot.query";

	/**
	 * Gets the ActivePivot identifier.
	 *
	 * @return The {@link IActivePivot} identifier
	 */
	String getId();

	/**
	 * Gets all dimensions present on this ActivePivot.
	 *
	 * @return All {@link IDimension}
	 */
	List<? extends IDimension<? extends IHierarchy>> getDimensions();

	/**
	 * Gets all hierarchies.
	 *
	 * @return All {@link IHierarchy hierarchies}
	 */
	List<? extends IHierarchy> getHierarchies();

	/**
	 * Gets if the ActivePivot is Empty.
	 *
	 * @return true if the ActivePivot is Empty
	 */
	boolean isEmpty();

	/**
	 * Gets the measures provider for this ActivePivot.
	 *
	 * @return the measures provider.
	 */
	IMeasuresProvider getMeasuresProvider();

	/**
	 * Gets the underlying store manager of this ActivePivot.
	 *
	 * @return the underlying store manager
	 */
	IAggregateProvider getAggregateProvider();
	
	/**
	 * Gets the underlying aggregate cache of this ActivePivot.
	 * 
	 * @return the underlying {@link IAggregatesCache}
	 */
	IAggregatesCache<ICachedAggregates> getAggregatesCache();

	/**
	 * Gets the ActivePivot description.
	 *
	 * @return the ActivePivot {@link IActivePivotDescription description}
	 */
	IActivePivotDescription getDescription();

	/**
	 * Gets the ActivePivot context.
	 *
	 * @return The ActivePivot {@link IActivePivotContext context}
	 */
	IActivePivotContext getContext();

	/**
	 * Executes an ActivePivot {@link IQuery} as part of a parent task.
	 *
	 * @param parentTask The parent task of the query execution
	 * @param query The query to be executed
	 * @param <ResultType> Type of the result table returned
	 * @return The future result of the query
	 * @throws UnsupportedQueryException if the provided query is not supported by ActivePivot
	 * @throws QueryException if an Exception occurred during the query execution
	 */
	<ResultType> IFutureQueryResult<ResultType> executeAsync(CountedCompleter<?> parentTask, IQuery<ResultType> query) throws UnsupportedQueryException, QueryException;

	/**
	 * Executes an asynchronous ActivePivot {@link IQuery}.
	 *
	 * @param query the query to execute
	 * @param <ResultType> Type of the result table returned
	 * @return A {@code CompletionStage} representing pending completion of the task and access to results of the query
	 * @throws QueryException if an Exception occurred during the query execution
	 * @throws UnsupportedQueryException if the provided query is not supported by ActivePivot
	 */
	<ResultType> CompletionStage<ResultType> executeAsync(IQuery<ResultType> query) throws UnsupportedQueryException, QueryException;

}
