package com.selsaren.pivot.cube.provider;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;

import java.util.Collection;
import java.util.Set;

/**
 * Read side of an aggregate provider: it answers retrievals by explicit locations or by a scoped
 * description, optionally expanding results on analysis hierarchies.
 */
public interface IAggregateProvider {

	/**
	 * @return The type of aggregate provider
	 */
	String getType();

	/**
	 * @return This aggregate provider's {@link IHierarchicalMapping}
	 */
	IHierarchicalMapping getHierarchicalMapping();

	/**
	 * Retrieves the aggregates of a location set and a measure set. This is useful for displaying the
	 * details of a given aggregate.
	 *
	 * @param locations
	 *            the list of locations at which to retrieve the aggregates.
	 * @param measures
	 *            the collection/set of measures for which to retrieve the aggregates.
	 *
	 * @return the cell set of aggregate retrieval result.
	 */
	IScopedCellSet retrieveAggregates(
			Collection<ILocation> locations,
			Collection<? extends IAggregatedMeasure<?,?>> measures);

	/**
	 * Build an execution context that may be required at query time.
	 *
	 * @return an {@link IAggregateProviderExecutionContext}
	 */
	IAggregateProviderExecutionContext createExecutionContext();

	/**
	 * <p>
	 * Retrieves aggregates from the provider for a description of a large list of locations. The result
	 * is expanded in regards with the analysis hierarchies.
	 * </p>
	 *
	 * <p>
	 * Retrieves the aggregates from the provider (a.k.a tuple subsets) using the specified description
	 * and returns a collection of record of the tuple at each location. The order of the input tuples is
	 * preserved in the order of the output records. Non existing tuples are returned as records filled
	 * with null values.
	 * </p>
	 *
	 * A description may specify a cube, context values, list of locations and list of measures. The
	 * record contains the aggregate for each specified measure as well as all the members matching each
	 * specified hierarchy at the given location. This is different from a cube where a location contains
	 * one measure and one member, this tuple based implementation is more optimal when the user needs
	 * all the fields. Fields are to be specified for each hierarchy and each measure, null values can be
	 * used to specify putting all the aggregates of all the hierarchies or measures.
	 *
	 * @param reportDescription
	 *            Description of the tuple description.
	 * @param context
	 *            The retrieval context.
	 *
	 * @return location results of the retrieval, expanded and indexed in regards with the analysis
	 *         hierarchies
	 */
	IInternalAggregatesRetrievalResult retrieveAggregates(
			IScopedAggregatesRetrievalDescription reportDescription,
			IAggregateProviderExecutionContext context);

	/**
	 * <p>
	 * Retrieves aggregates from the provider for a description of a large list of locations. The result
	 * is not expanded in regards with the analysis hierarchies. However the results take into account
	 * the cube filtering hierarchies, and sets the others to the default member of the hierarchy.
	 * </p>
	 *
	 * <p>
	 * Retrieves the aggregates from the provider (a.k.a tuple subsets) using the specified description
	 * and returns a collection of record of the tuple at each location. The order of the input tuples is
	 * preserved in the order of the output records. Non existing tuples are returned as records filled
	 * with null values.
	 * </p>
	 *
	 * A description may specify a cube, context values, list of locations and list of measures. The
	 * record contains the aggregate for each specified measure as well as the members matching each
	 * specified cube filtering hierarchy at the given location. This is different from a cube where a
	 * location contains one measure and one member, this tuple based implementation is more optimal when
	 * the user needs all the fields. Fields are to be specified for each hierarchy and each measure, null
	 * values can be used to specify putting all the aggregates of all the hierarchies or measures.
	 *
	 * @param reportDescription
	 *            Description of the tuple description.
	 * @param context
	 *            The retrieval context.
	 *
	 * @return location results of the retrieval, not expanded in regards with the analysis hierarchies,
	 *         indexed in regards with the cube filtering hierarchies
	 */
	IInternalAggregatesRetrievalResult retrieveAggregatesWithoutAnalysisLevels(
			IScopedAggregatesRetrievalDescription reportDescription,
			IAggregateProviderExecutionContext context);

	/**
	 * <p>
	 * Expands the provided result in regards with the scope location and the analysis hierarchies.
	 * </p>
	 *
	 * @param nodeResult
	 *            the result retrieved by the node
	 * @param scopeLocation
	 *            current location scope
	 * @return set of results for the provided locations
	 */
	IInternalAggregatesRetrievalResult expandResult(
			IInternalAggregatesRetrievalResult nodeResult,
			IScopeLocation scopeLocation);

	/**
	 * @return The available locations in this aggregate provider.
	 */
	Set<ILocation> getAvailableLocations();

	/**
	 * Context the provider answers queries under; the base keeps the same value through
	 * setContext, so a version reads what the base was given.
	 */
	IActivePivotContext getContext();

}
