package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandler;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerRegistry;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.IMeasureDependentAggregatesContinuousHandler;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * Implementation of a {@link IAggregatesContinuousHandlerRegistry}. All dependencies between
 * {@link IMeasureMember} and {@link IAggregatesContinuousHandler} are described at the initialization of the pivot. <br>
 * Several measures can depend on the same handler but a handler and a measure can have only one dependency.
 *
 */
public class AggregatesContinuousHandlerRegistry implements
		IAggregatesContinuousHandlerRegistry {

	/** Handlers declared with {@link QuartetExtendedPlugin} on {@link IAggregatesContinuousHandler} */
	protected final Map<String, Set<IAggregatesContinuousHandler<?>>> handlersDependencies;
	/** Handlers Key/Info declared with {@link QuartetExtendedPlugin} on {@link IAggregatesContinuousHandler} */
	protected final Map<String, Set<IAggregatesContinuousHandlerInfo>> handlersInfoDependencies;
	/** Handlers Info/Handler registered for all measures (static and additional) */
	protected final Map<IAggregatesContinuousHandlerInfo, IAggregatesContinuousHandler<?>> handlers = new ConcurrentHashMap<IAggregatesContinuousHandlerInfo, IAggregatesContinuousHandler<?>>();
	/** The {@link IActivePivotVersion} to which this registry is linked. */
	protected final IActivePivotVersion pivot;

	/**
	 * Constructor.
	 *
	 * @param pivot {@link IActivePivotVersion} which owns a measures provider
	 */
	public AggregatesContinuousHandlerRegistry(final IActivePivotVersion pivot, final IAggregatesContinuousQueryEngine continuousQueryEngine) {
		this.pivot = pivot;

		// Get and verify measures
		final IMeasureHierarchy measuresHierarchy = MeasuresUtil.getUnfilteredMeasureHierarchy(pivot);
		// The unfiltered measure hierarchy is used, so every measure is scanned for handler keys.
		final List<? extends IMeasureMember> measures = measuresHierarchy.retrieveMembers();

		// Initialization of the dependencies
		final Map<String, Set<IAggregatesContinuousHandler<?>>> handlersDependencies = new HashMap<>();
		final Map<String, Set<IAggregatesContinuousHandlerInfo>> handlersInfoDependencies = new HashMap<>();

		// For each measure
		for (IMeasureMember measure : measures) {
			List<String> handlerKeys = measure.getContinuousQueryHandlerKeys();
			// A measure with no handler keys gets no entry in either dependency map.
			if(handlerKeys == null){
				handlerKeys = Collections.emptyList();
				continue;
			}

			final Set<IAggregatesContinuousHandler<?>> measureHandlers = new HashSet<>();
			final Set<IAggregatesContinuousHandlerInfo> measureHandlersInfo = new HashSet<>();

			final Set<String> streamKeys = new HashSet<>();
			// For each declared handler key for the static measure
			for (final String handlerKey : handlerKeys) {
				// Get or create the corresponding handler
				final IAggregatesContinuousHandler<?> handler = getOrCreateHandler(handlerKey, measure, pivot, pivot.getMeasuresProvider());
				// Register the handler
				measureHandlers.add(handler);
				// The info is the identity used in the handlers map. Two keys that resolve to
				// equal infos share one handler and one set entry.
				measureHandlersInfo.add(handler.getInfo());

				// Check if the handler stream was already declared for the measure
				// A measure can have only one handler per stream
				checkStreamKeyForMeasure(continuousQueryEngine, measure, handlerKeys, streamKeys, handler);
			}

			// Entries are keyed by measure name, so a later measure with the same name replaces
			// the earlier entry.
			handlersDependencies.put(measure.getName(), measureHandlers);
			handlersInfoDependencies.put(measure.getName(), measureHandlersInfo);
		}

		// Make read-only
		this.handlersDependencies = Collections.unmodifiableMap(handlersDependencies);
		// Both maps are made read-only before they are handed to the engine and exposed through
		// the getters.
		this.handlersInfoDependencies = Collections.unmodifiableMap(handlersInfoDependencies);

		// Register the handlers
		continuousQueryEngine.registerHandlersDependencies(this.handlersInfoDependencies);

		// Initialize the handlers for existing additional measures
		for(final IRegisteredGetAggregatesContinuousQuery registeredQuery : continuousQueryEngine.getAllRegisteredQueries()) {
			// Queries that are already registered may bring their own additional measures. Their
			// handlers are created now and stored in the handlers map, and the returned map is not
			// used here.
			final IMeasuresProvider registeredMeasuresProvider = pivot.getRegisteredMeasuresProvider(registeredQuery);
			if(registeredMeasuresProvider != null){
				initAdditionalHandlers(registeredMeasuresProvider, continuousQueryEngine);
			}
		}
	}

	/**
	 * Verify if a stream was already used by another handler, if yet an exception
	 * is thrown. If not the stream is registered for the measure.
	 *
	 * @param measure {@link IMeasureMember}
	 * @param measureHandlerKeys
	 * @param currentMeasureStreamKeys The current stream used by the
	 *  		measure. It can be modified to add a stream.
	 * @param handlerToCheck {@link IAggregatesContinuousHandler}
	 */
	protected void checkStreamKeyForMeasure(IAggregatesContinuousQueryEngine continuousQueryEngine,
			final IMeasureMember measure,
			final List<String> measureHandlerKeys,
			final Set<String> currentMeasureStreamKeys,
			final IAggregatesContinuousHandler<?> handlerToCheck) {

		final String streamKey = handlerToCheck.getStreamKey();
		// Set.add returns false for a repeated stream key. For example, if two handler keys of one
		// measure both report stream "S", the second one throws.
		if (!currentMeasureStreamKeys.add(streamKey)) {
			throw new QuartetRuntimeException(
					"A measure is not allowed to define two handlers impacted by the same stream.\n"
							+ "-measure: " + measure.getName() + "\n"
							+ "-defined handlers: " + measureHandlerKeys + "\n"
							+ "-conflict stream: " + streamKey);
		}

		// Ensure stream exists
		continuousQueryEngine.ensureStream(streamKey);
	}

	/**
	 * Retrieves concrete handler instance depending on the key. If the handler
	 * is already instantiated we retrieve it. If not we need to get the
	 * handler factory and then instantiate it.
	 *
	 * @param handlerKey key declared on the handler
	 * @param measure {@link IMeasureMember} associated to the handler
	 * @param pivot {@link IActivePivotVersion}
	 * @param measuresProvider {@link IMeasuresProvider} of the pivot
	 *
	 * @return concrete {@link IAggregatesContinuousHandler}
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected IAggregatesContinuousHandler<?> getOrCreateHandler(final String handlerKey, final IMeasureMember measure,
			final IActivePivotVersion pivot, final IMeasuresProvider measuresProvider) {

		// Get the handler through the registry
		final IFactoryValue<IAggregatesContinuousHandler> handlerFactory = (IFactoryValue) Registry.getExtendedPlugin(IAggregatesContinuousHandler.class)
				.valueOf(handlerKey);
		IAggregatesContinuousHandler<?> handler;
		// The key is looked up first among plain handlers and then among measure-dependent
		// handlers. A key found in neither throws.
		if(handlerFactory == null){
			final IFactoryValue<IMeasureDependentAggregatesContinuousHandler> handlerFactoryMeasureDependent = (IFactoryValue) Registry.getExtendedPlugin(IMeasureDependentAggregatesContinuousHandler.class)
					.valueOf(handlerKey);
			if(handlerFactoryMeasureDependent == null){
				throw new QuartetRuntimeException("The IAggregatesContinuousHandler key '" + handlerKey + "' does not exist in the Registry.");
			}
			// The measure's properties become defaults of a new Properties object, so setProperty
			// below changes only this copy and not the measure.
			final Properties properties = new Properties(measure.getProperties());
			// By default each measure-dependent handler is bound to the measure it was created
			// for, unless the property is already set.
			if(properties.getProperty("continuousQueryHandlerMeasure") == null) {
				// Add the measure name, if not setup explicitly by the developer
				properties.setProperty("continuousQueryHandlerMeasure", measure.getName());
			}
			handler = (IAggregatesContinuousHandler) handlerFactoryMeasureDependent.create(pivot, measuresProvider, properties);
		} else {
			// Create handler
			handler = handlerFactory.create(pivot);
		}

		// A new instance is always created first and is dropped if a handler with an equal info is
		// already registered. This deduplication depends on the info's equals and hashCode.
		final IAggregatesContinuousHandler<?> prev = this.handlers.get(handler
				.getInfo());
		if (prev != null) {
			// Use existing handler instead
			handler = prev;
		} else {
			// Install newly created handler
			this.handlers.put(handler.getInfo(), handler);
		}

		// The registered instance is returned, so every measure with an equal info shares one
		// handler.
		return handler;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, Set<IAggregatesContinuousHandlerInfo>> initAdditionalHandlers(final IMeasuresProvider measuresProvider, IAggregatesContinuousQueryEngine continuousQueryEngine) {
		// The result holds only additional measures that have at least one handler key.
		final Map<String, Set<IAggregatesContinuousHandlerInfo>> result = new HashMap<>();
		// For each aggregated measure description
		for (final IMeasureMemberDescription additionalMeasuresDesc : measuresProvider.getAdditionalMeasuresDescriptions()) {

			// Get the measure
			final String measureName = additionalMeasuresDesc.getName();
			final IMeasureMember measure = measuresProvider.getMeasure(measureName);
			final List<String> handlerKeys = measure.getContinuousQueryHandlerKeys();
			// A null list and an empty list are both skipped.
			if(handlerKeys == null || handlerKeys.isEmpty()){
				// No handlers for this additional measure
				continue;
			}

			final Set<String> currentMeasureStreamKeys = new HashSet<>();
			final Set<IAggregatesContinuousHandlerInfo> handlersInfo = new HashSet<>();
			// The set is put in the result before it is filled, so it is filled in place.
			result.put(measureName, handlersInfo);

			// For each declared handler key for the dynamic aggregated measure description
			for (final String handlerKey : handlerKeys) {
				// Get or create the corresponding handler
				final IAggregatesContinuousHandler<?> handler = getOrCreateHandler(handlerKey, measure, pivot, measuresProvider);

				// Check if the handler stream was already declared for the measure
				// A measure can have only one handler per stream
				checkStreamKeyForMeasure(continuousQueryEngine, measure, handlerKeys, currentMeasureStreamKeys, handler);

				// The info is recorded only after the stream check passes for this handler.
				handlersInfo.add(handler.getInfo());
			}
		}

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, Set<IAggregatesContinuousHandler<?>>> getHandlersDependencies() {
		return handlersDependencies;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, Set<IAggregatesContinuousHandlerInfo>> getHandlersInfoDependencies() {
		return handlersInfoDependencies;
	}

	/** {@inheritDoc} */
	@Override
	public IAggregatesContinuousHandler<?> getHandler(
			IAggregatesContinuousHandlerInfo handlerInfo) {
		// Returns null when no handler is registered for the info.
		return handlers.get(handlerInfo);
	}

}
