package com.syvirel.biz.pivot;

import com.selsaren.multiversion.IVersion;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.query.aggregates.IActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerRegistry;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;

import java.util.Collection;
import java.util.concurrent.TimeoutException;

/**
 * {@link IActivePivot ActivePivot} version.
 *
 * <p>
 * Provides additional features:
 * <ul>
 * <li>version identifier</li>
 * <li>{@link IContributionProvider contribution} from a {@link com.selsaren.store.IDatastore datastore}
 * version</li>
 * <li>{@link IActivePivotAggregatesRetriever Aggregates Retriever} creation</li>
 * <li>{@link IAggregateProviderVersion aggregate provider version} access</li>
 * </ul>
 * <p>
 * Note that ActivePivot implementations must enforce the fact that {@link IActivePivotVersion
 * versions} are only returned by the
 * {@link IActivePivotTransactionManager#getHead(String) getHead(String)} method when they are
 * transactionally consistent,
 * i.e. not only they contain the contributions of the underlying
 * {@link ITransactionManager#getHead()}, but also all the synchronous view aggregation processes
 * have been finished.
 *
 */
public interface IActivePivotVersion extends IVersion, IActivePivot {

	/**
	 * Narrowed so a pivot version returns a versioned aggregate provider that matches this
	 * immutable version, not the multi-version one.
	 */
	@Override
	IGlobalAggregateProviderVersion getAggregateProvider();

	/**
	 * Creates an {@link IActivePivotAggregatesRetriever AggregatesRetriever}.
	 *
	 * @param measureNames Names of the measures to use
	 * @return The newly created {@link IActivePivotAggregatesRetriever AggregatesRetriever}
	 */
	IActivePivotAggregatesRetriever createAggregatesRetriever(Collection<String> measureNames);

	/**
	 * Creates an {@link IActivePivotAggregatesRetriever AggregatesRetriever}.
	 *
	 * @param measureNames Names of the measures to use
	 * @param descriptions alternative measure descriptions (to the ones registered in this
	 *        ActivePivot) for post-processing
	 * @return The newly created {@link IActivePivotAggregatesRetriever AggregatesRetriever}
	 */
	IActivePivotAggregatesRetriever createAggregatesRetriever(Collection<String> measureNames, Collection<IMeasureMemberDescription> descriptions);

	/**
	 * @param measureNames Names of the measures to use
	 * @param measuresProvider the measures provider to use
	 * @return The newly created {@link IActivePivotAggregatesRetriever AggregatesRetriever}
	 */
	IActivePivotAggregatesRetriever createAggregatesRetriever(Collection<String> measureNames, IMeasuresProvider measuresProvider);

	/**
	 * @param measuresProvider the measures provider to use
	 * @param context The context in which the retriever will evaluate the queries
	 * @return The newly created {@link IActivePivotAggregatesRetriever AggregatesRetriever}
	 */
	IActivePivotAggregatesRetriever createAggregatesRetriever(IMeasuresProvider measuresProvider, IContextSnapshot context);

	/**
	 * Create a continuous aggregate retriever based the measures provider and query context.
	 *
	 * @param measuresProvider the measures provider
	 * @param context the query context
	 * @param queryCache the common query cache
	 * @return the new retriever
	 */
	IActivePivotAggregatesRetriever createContinuousAggregatesRetriever(final IMeasuresProvider measuresProvider, IContextSnapshot context, Object queryCache);

	/**
	 * Creates an {@link IActivePivotAggregatesRetriever AggregatesRetriever}.
	 *
	 * @param measureName Name of the additional measure to use.
	 * @param constantRetriever the existing retriever
	 * @param measuresProvider the measures provider
	 * @param context the query context
	 * @param queryCache the common query cache
	 * @return a new {@link IActivePivotAggregatesRetriever AggregatesRetriever}
	 */
	IActivePivotAggregatesRetriever createAdditionalMeasuresContinuousAggregatesRetriever(final String measureName, final IActivePivotAggregatesRetriever constantRetriever,
			final IMeasuresProvider measuresProvider, IContextSnapshot context, Object queryCache);

	/**
	 * Waits for all processing of data feeds related to this version and its predecessors to be
	 * completely processed.
	 *
	 * <p>
	 * This method forces {@link IDataFeed data feeds} processing to be finished before returning.
	 * This means it also waits for all intermediate incomplete versions to be processed.
	 *
	 * <p>
	 * This does not guarantee anything on the following versions.
	 */
	void awaitNotifications();

	/**
	 * Method for {@link #awaitNotifications()} with a timeout.
	 *
	 * @param timeout the maximum allowed time before timeout.
	 * @throws TimeoutException If the wait times out.
	 */
	void awaitNotifications(long timeout) throws TimeoutException;

	/**
	 * Checks if the notifications were finished.
	 *
	 * <p>
	 * If so, the return of the {@link IContinuousQueryHandler handlers} to the
	 * {@link IActivePivot pivot} should be fast.
	 *
	 * @return Whether or not the notifications were finished.
	 */
	boolean areNotificationsDone();

	/**
	 * Returns the registry maintaining a list of current open continuous queries.
	 *
	 * @return Registry of continuous queries.
	 */
	IAggregatesContinuousHandlerRegistry getHandlerRegistry();

	/**
	 * Returns the {@link ILocationConverter location converter} that can be used to convert human
	 * readable
	 * coordinates into {@link ILocation locations}.
	 *
	 * <p>
	 * The method may return different converters for different versions.
	 *
	 * <p>
	 * The converter shall not be stored and traversed between queries, but must be used once and
	 * dropped after the
	 * query.
	 *
	 * @return a {@link ILocationConverter converter} for the version.
	 */
	ILocationConverter getLocationConverter();

	/**
	 * Creates a measures provider from a collection of measure descriptions.
	 *
	 * @param descriptions a set of measure member descriptions
	 * @return a new {@link IMeasuresProvider}
	 */
	IMeasuresProvider createMeasuresProvider(Collection<IMeasureMemberDescription> descriptions);

	/**
	 * Examines the query continuous handler and obtain a measures provider with description key
	 * coming from the retriever description.
	 *
	 * <p><strong color="red">Used internally so other implementations might unregister the measures
	 * provider as needed.</strong></p>
	 *
	 * @param query the original continuous query.
	 * @return the measures provider to be used by the retriever to evaluate the query.
	 */
	IMeasuresProvider getOrCreateMeasuresProvider(IRegisteredGetAggregatesContinuousQuery query);

	/**
	 * Gets the registered measure provider for a given continuous query.
	 *
	 * <p><strong color="red">Used internally so other implementations might unregister the measures
	 * provider as needed.</strong></p>
	 *
	 * @param query the original continuous query.
	 * @return the measures provider to be used by the retriever to evaluate the query.
	 */
	IMeasuresProvider getRegisteredMeasuresProvider(IRegisteredGetAggregatesContinuousQuery query);

	/**
	 * Unregisters a measures provider for a given continuous query.
	 *
	 * <p><strong color="red">Used internally so other implementations might unregister the measures
	 * provider as needed.</strong></p>
	 *
	 * @param query the original continuous query.
	 * @return Returns true if the measures provider was found and unregistered.
	 */
	boolean unregisterMeasuresProvider(IRegisteredGetAggregatesContinuousQuery query);

}
