/*
 * Streams the results of a get-aggregates query to a publisher: first a snapshot, then incremental
 * updates. In the started state, restart builds a Registration. The Registration resolves the
 * query locations and measure aliases on the head version and registers a continuous query, whose
 * GetAggregatesListener passes each update to viewUpdated. If some locations are still unresolved,
 * it also registers a missing-locations query, whose listener restarts the stream when one of them
 * appears. In the paused state, restart only executes the query once on the head version and
 * publishes that result. convertCellSet is the common path that merges removed cells (as nulls)
 * and added cells per location into an AggregatesEvent, checking the optional result-size limit.
 */
package com.syvirel.biz.pivot.streaming.impl;

import com.selsaren.logging.MessagesServer;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.dto.AggregateDTO;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.IGetAggregatesContinuousQueryListener;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.IVersionedContinuousQueryUpdate;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsQuery;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsQueryHandler;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsQueryListener;
import com.syvirel.biz.pivot.query.missing.impl.MissingLocationsQuery;
import com.syvirel.biz.pivot.query.registration.INonBlockingRegistration;
import com.syvirel.biz.pivot.query.registration.impl.ACancellableRegistration;
import com.syvirel.biz.pivot.query.registration.impl.ACancellableRegistration.RegistrationState;
import com.syvirel.biz.pivot.query.registration.impl.AFastForwardingRegistrationAwareListener;
import com.syvirel.biz.pivot.query.registration.impl.ANonBlockingRegistration;
import com.syvirel.biz.pivot.query.registration.impl.NonBlockingRegistrationUtil;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.IAgent.State;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuouslyQueryable;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.MdxTooManyCellsException;
import com.syvirel.pivot.mdx.utils.impl.ServicesUtil;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.IStreamPublisher;
import com.syvirel.tech.streaming.impl.FailureEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Specific implementation of a stream to serve the get aggregates query.<br/>
 * 
 */
public class GetAggregatesStream extends AActivePivotStream<IGetAggregatesQuery> implements IMissingLocationsQueryListener {

	private static final long serialVersionUID = 4691226885419816179L;
	private static Logger logger = MessagesServer.getLogger(GetAggregatesStream.class);
	
	/**
	 * System property holding the total number of registration attempts used by doRegister;
	 * DEFAULT_ATTEMPT_LIMIT applies when the property is absent.
	 */
	public static final String ATTEMPT_LIMIT_PROPERTY = "qfs.streaming.GET_AGGREGATES.attemptLimit";
	public static final int DEFAULT_ATTEMPT_LIMIT = 10;
	
	/** Aliases resolver */
	protected Map<String, String> measureAliases = null;

	/** Registration object */
	protected volatile INonBlockingRegistration registration;

	/**
	 * Continuous Query generated from the get aggregates query
	 */
	protected IContinuousQuery<ICellSet,?> cQuery;

	/** The maximum result size of the query */
	protected volatile int maxResultSize = -1;
	
	/**
	 * Constructor.
	 * 
	 * @param query the get aggregates query
	 * @param streamProperties properties of the stream
	 * @param publisher the publisher
	 */
	public GetAggregatesStream(IGetAggregatesQuery query, IStreamProperties streamProperties, IStreamPublisher publisher) {
		super(query, streamProperties, publisher);
		// A negative limit, the default when no property is set, means conversions never throw for
		// size.
		this.maxResultSize = readMaxResultLimitFromStreamProperties(streamProperties);
	}

	/**
	 * Constructor.
	 * 
	 * @param query the get aggregates query
	 * @param streamProperties properties of the stream
	 * @param publisher the publisher
	 * @param idGen the id generator
	 */
	public GetAggregatesStream(IGetAggregatesQuery query, IStreamProperties streamProperties, IStreamPublisher publisher, AtomicLong idGen) {
		super(query, streamProperties, publisher, idGen);
		this.maxResultSize = readMaxResultLimitFromStreamProperties(streamProperties);
	}
	

	/**
	 * Returns -1 (no limit) when the stream has no properties or the key is absent; a non-numeric
	 * value makes parseInt throw NumberFormatException out of the constructor.
	 */
	protected static int readMaxResultLimitFromStreamProperties(IStreamProperties streamProperties) {
		Properties properties = streamProperties.getProperties();
		if(properties==null) return -1;
		String resultLimitProp = properties.getProperty(GAQ_MAX_RESULT_LIMIT);
		if(resultLimitProp!=null) return Integer.parseInt(resultLimitProp);
		return -1;
	}
	
	@Override
	public List<IStreamEvent> getCurrentView() throws AgentException {

		// A current view can only be read from a paused or started stream; any other state raises
		// AgentException carrying that state.
		if (getStatus() != State.PAUSED && getStatus() != State.STARTED) {
			throw new AgentException("activepivot-server",
					"EXC_UNEXP_STATE",
					getStatus());
		}
		AggregatesEvent aggrResult;
		try {
			// The field is copied once because Registration.reset can set it to null from another
			// thread between the null check and the call.
			IContinuousQuery<ICellSet,?> contQuery = cQuery;
			if (null!=contQuery) {
				ICellSet resultSet = contQuery.currentView();
				// The whole current view is treated as an add-only update, with epoch -1 and a
				// fixed branch label, since no version is attached to it.
				aggrResult = convertCellSet(-1L, "UNKNOWN_BRANCH", resultSet,null);
				if (aggrResult == null) {
					aggrResult = new AggregatesEvent(getId(), -1L, -1L, null, "UNKNOWN_BRANCH", Collections.emptyList());
				}
			} else {
				aggrResult = new AggregatesEvent(getId(), -1L, -1L, null, "UNKNOWN_BRANCH", Collections.emptyList());
			}
			// convertCellSet creates events with the placeholder id -1, so the real sequence id is
			// assigned here, after conversion.
			aggrResult.setId(nextId());
			return Collections.<IStreamEvent>singletonList(aggrResult);
		} catch (Exception ce) {
			// Any failure, including a result larger than maxResultSize, reaches the caller as an
			// AgentException instead of a failure event.
			throw new AgentException(ce);
		}
	}

	/**
	 * Return Get Aggregate type.
	 * @return "GET_AGGREGATES" type string
	 */
	@Override
	public String getType() {
		return "GET_AGGREGATES";
	}

	/**
	 * Notifies subscriber a view update occurred.
	 * 
	 * @param update
	 *          state change in the MDX result to replicate
	 */
	protected void viewUpdated(IVersionedContinuousQueryUpdate<ICellSet> update) {
		// Called for each update delivered by GetAggregatesListener; the update's epoch supplies
		// both the epoch id and the branch of the published event.
		IEpoch epoch = update.getVersion().getEpoch();
		long epochId = epoch.getId();
		String branch = epoch.getBranch();

		// Without push data, subscribers still receive an event per update, carrying only the
		// epoch and branch with null aggregates.
		if(!streamProperties.getPushData()) {
			// just publish an empty AggregateEvent
			publish(new AggregatesEvent(getId(), nextId(), epochId, queryId, branch, null));
		} else {
			try {
				AggregatesEvent aggregates = convertCellSet(epochId, branch, update.getAdded(), update.getRemoved());
				// A null result means the update touched no cells, so nothing is published and no
				// id is consumed.
				if (aggregates != null) {
					long stamp = nextId();
					aggregates.setId(stamp);
					publish(aggregates);
				}
			} catch (MdxTooManyCellsException ex) {
				// Exceeding the size limit publishes a failure event and unsubscribes the stream,
				// so no further updates are sent.
				handleTooManyCellSetException(ex);
			}
		}
	}

	/**
	 * Get Aggregates specific restart of the stream.
	 * @param streamState state of the stream
	 * @param previousQuery previous query
	 */
	@Override
	protected void restart(State streamState, IGetAggregatesQuery previousQuery) throws QuartetException {
		if (streamState != State.PAUSED && streamState != State.STARTED) {
			throw new AgentException("activepivot-server",
					"EXC_UNEXP_STATE",
					streamState);
		}

		IGetAggregatesQuery currentQuery = query;
		// The pivot is looked up again by the query's pivot id on each restart and cast to a
		// multi-version pivot; it is also stored in the shared pivot field used by doRegister.
		IMultiVersionActivePivot mvPivot = (IMultiVersionActivePivot) activePivotManager.getActivePivots().get(currentQuery.getPivotId());
		pivot = mvPivot;

		// Cancels any previous registration before a new one is created, so two continuous queries
		// are never registered for this stream at once.
		unsubscribe();

		IActivePivotContext context = mvPivot.getContext();
		// The user context is snapshotted before the query's context values are applied; the
		// finally block restores it, so the values only affect the work done inside this method.
		IContextSnapshot oldContext = ContextUtils.snapshotUserContext(context);
		if(null!=query.getContextValues()) {
		context.setAll(ServicesUtil.applyContextValuesToSnapshot(oldContext, query.getContextValues(), true));
		}
		try {
			if (streamState==State.STARTED) {

				// Started state: a Registration is created and stored before registering, so
				// notSynchUnsubscribe can cancel it even while registration is still in progress.
				INonBlockingRegistration r = createRegistration(mvPivot, currentQuery);
				registration = r;
				doRegister(r);

			} else {
				// Paused state: no registration is kept, so a later unsubscribe has nothing to
				// cancel.
				registration = null;

				// Check for queried locations existence in latest version
				IActivePivotVersion version = mvPivot.getHead();
				LocationUtil.ConvertLocationsResult conversionResult = ServicesUtil.convertQueryLocations(version, query);
				AggregatesEvent result = null;
				try {
					// When none of the query locations exist in the head version, the query is not
					// executed, and the empty event below is published instead.
					if (!conversionResult.getConvertedLocations().isEmpty()) {
						// Define measures
						measureAliases = ServicesUtil.resolveQueryMeasures(version, query);

						result = convertCellSet(version.getEpochId(), version.getEpoch().getBranch(), version.execute(query),null);
						// Only a real result needs an id here; the empty fallback receives
						// nextId() through its constructor.
						if(result!=null) result.setId(nextId());
					}

					if (result==null) {
						//publish an empty AggregateEvent
						result = new AggregatesEvent(getId(), nextId(), version.getEpochId(), queryId, version.getEpoch().getBranch(), Collections.emptyList());
					} 

					// Publish
					publish(result);
				} catch (MdxTooManyCellsException ex) {
					handleTooManyCellSetException(ex);
				}
			}
		} finally {
			ServicesUtil.replaceContextValues(context, oldContext);
		}
	}


	/**
	 * Registers the given registration on the pivot, splitting the attempts between
	 * synchronous and asynchronous ones according to the initial publication mode.
	 */
	protected void doRegister(INonBlockingRegistration registration) throws QuartetException {
		// Example: with the default of 10, ASYNC makes 0 synchronous and 10 asynchronous attempts,
		// SYNC makes 1 and 9, and FULL_SYNC makes 10 and 0. A property value of 0 is raised to 1
		// so at least one attempt happens, and a non-numeric value throws NumberFormatException.
		int numAttempts = Integer.parseInt(System.getProperty(ATTEMPT_LIMIT_PROPERTY, Integer.toString(DEFAULT_ATTEMPT_LIMIT)));
		numAttempts = numAttempts == 0 ? 1 : numAttempts;
		IStreamProperties.InitialPublicationMode mode = streamProperties.getInitialPublicationMode();
		switch (mode) {
		case ASYNC:
			NonBlockingRegistrationUtil.register(pivot, registration, 0, numAttempts);
			break;
		case SYNC:
			NonBlockingRegistrationUtil.register(pivot, registration, 1, numAttempts - 1);
			break;
		case FULL_SYNC:
			NonBlockingRegistrationUtil.register(pivot, registration, numAttempts, 0);
			break;
		default:
			throw new IllegalStateException("Unknown mode: " + mode);
		}
	}


	/**
	 * The pivot argument is ignored here; subclasses can override this method to supply another
	 * registration.
	 */
	protected INonBlockingRegistration createRegistration(IMultiVersionActivePivot mvPivot,
			IGetAggregatesQuery query) {
		return new Registration(query);
	}


	@Override
	protected void notSynchUnsubscribe() {
		// The volatile field is read once so that a concurrent restart replacing it cannot cause
		// the null check and the cancel to act on different objects.
		INonBlockingRegistration r = registration;
		if (r!=null) { r.cancel(); }
	}

	/**
	 * Adds the cells of the cell set to the result map, keyed by location and measure alias.
	 * 
	 * @return the number of newly added entries
	 */
	protected int addToResult(final Map<ILocation,Map<String,Object>> resultsMap, 
			ICellSet cellSet, 
			final boolean setToNull,
			final int maxResultSize) throws MdxTooManyCellsException {
		// Each map is presized to the measure count because at most one entry per measure is
		// stored at a location.
		final int numMeasures = cellSet.availableMeasures().length;
		// A one-element array lets the anonymous procedure increment a counter that the enclosing
		// method reads afterwards.
		final int[] size = new int[] {0};
		cellSet.forEachCell(new ICellProcedure() {
			public boolean execute(ILocation location, String measure, Object value) {
				// measureAliases must already be set, which happens only when some query locations
				// were converted; cells are keyed by alias, not by the raw measure name.
				String measureName = measureAliases.get(measure);
				// Removed cells are recorded with a null value, so subscribers see the deletion as
				// a null measure.
				Object actualValue = setToNull ? null : value;
				
				Map<String,Object> measureMap = resultsMap.get(location);
				if (measureMap!=null) {
					// A put whose previous value was null counts as new. For example, a cell first
					// stored as null from the removed set and then given a value from the added
					// set increments the counter twice, so resultSize is 2 for one entry.
					if (measureMap.put(measureName, actualValue)==null) {
						size[0]++;
					}
				} else {
					measureMap = new HashMap<String, Object>(numMeasures);
					measureMap.put(measureName, actualValue);
					resultsMap.put(location, measureMap);
					size[0]++;
				}
				// Iteration stops at the first entry over the limit. With a limit of 100, the
				// 101st entry stops iteration, and the check after forEachCell throws instead of
				// returning a partial map.
				if(maxResultSize>=0 && size[0]>maxResultSize) {
					return false;
				}
				return true;
			}	
		});
		// The limit applies to each call separately, since the counter starts at zero every time;
		// removed and added sets are checked independently.
		if(maxResultSize>=0 &&  size[0]>maxResultSize) {
			throw new MdxTooManyCellsException("activepivot-mdx", "RESULT_LIMIT_REACHED_NO_AXIS",
					new Object[]{size[0],maxResultSize });
		}
		return size[0];
	}

	/**
	 * Convert CellSet into AggregatesEvent.
	 * Locations must already be resolved.
	 * 
	 * @param addedCellSet cellset containing updated aggregates
	 * @param removedCellSet cellset of deleted aggregates
	 * @return AggregatesEvent, or null if there is no aggregate
	 * @throws {@link MdxTooManyCellsException} if the maxResultSize is reached.
	 */
	protected AggregatesEvent convertCellSet(
			long epoch, String branch, ICellSet addedCellSet, ICellSet removedCellSet) throws MdxTooManyCellsException {
		// Merges the removed and added cells per location
		Map<ILocation, Map<String,Object>> resultsMap = new HashMap<ILocation, Map<String,Object>>();
		// Removed cells are merged first and added cells second, so a cell present in both ends
		// with the added value, not null.
		int resultSize=0;
		if(removedCellSet!=null) {
			resultSize+=addToResult(resultsMap, removedCellSet, true,maxResultSize);
		}
		if(addedCellSet!=null) {
			resultSize+=addToResult(resultsMap, addedCellSet, false,maxResultSize);
		}
		// resultSize is only used as a capacity hint and passed to
		// createAggregatesEventFromResult; it can exceed the number of entries, as explained in
		// addToResult.
		List<AggregateDTO> results = new ArrayList<AggregateDTO>(resultSize);
		// Optional serialization restore
		IHierarchicalMapping mapping = getHierarchicalMapping();
		for (Map.Entry<ILocation, Map<String, Object>> entry : resultsMap.entrySet()) {
			// Restore the serializable form of the path member
			ILocation l = toSerializableLocation(entry.getKey(), mapping);
			// Create an AggregateDTO for each aggregated row
			results.add(new AggregateDTO(l, entry.getValue()));
		}

		// An empty merge yields null, and each caller decides whether to publish an empty event or
		// nothing.
		if (!results.isEmpty()) {
			return createAggregatesEventFromResult(epoch, branch, results, resultSize);
		} else {
			return null;
		}
	}

	protected AggregatesEvent createAggregatesEventFromResult(long epoch, String branch, List<AggregateDTO> results, int resultSize) {
		// The id -1 is a placeholder that callers overwrite with setId(nextId()); resultSize is
		// not used by this implementation but is available to overrides.
		return new AggregatesEvent(getId(), -1L, epoch, queryId, branch, results);
	}

	protected ILocation toSerializableLocation(ILocation l, final IHierarchicalMapping mapping) {
		// Locations that are already Location instances are returned as they are; other
		// implementations are wrapped in a new Location. The mapping is not used here.
		if (!(l instanceof Location)) {
			l = new Location(l);
		}
		return l;
	}

	protected void handleTooManyCellSetException(MdxTooManyCellsException e) {
		// The failure is logged at WARNING level and then published, and unsubscribe cancels the
		// registration so the stream stops producing updates.
		String exceptionMessage = MessageUtil.formMessage("activepivot-server", "EXCEPTION");
		logger.log(Level.WARNING, exceptionMessage, e);
		publish(convertExceptionInFailureEvent(getId(), e));
		unsubscribe();
	}

	/**
	 * @param maxResultSize maximum size of result, -1 for no limit
	 */
	public void setMaxResultSize(int maxResultSize) {
		// Volatile, so conversions running on listener threads see a new limit on their next call;
		// conversions already running keep the value they were given.
		this.maxResultSize = maxResultSize;
	}
	

	@Override
	public void onQueryResolved(IMissingLocationsQuery missingLocationsQuery) {
		// do nothing when the last member is found
	}

	/**
	 * Synchronized so that two locations resolved at the same moment run restart one after the
	 * other, not interleaved.
	 */
	@Override
	public synchronized void onLocationResolved(IMissingLocationsQuery missingLocationsQuery, ILocation resolvedLocation) {
		// Auto-restart the Get AggregateStream when 1 of its missing locations is resolved.
		try {
			State st = getStatus();
			assert st == State.STARTED || st == State.TRANSIENT : "We can only be in the started state, or at the end of the transition to a started state. Was:"+st;
			// Restart in the started state
			restart(IAgent.State.STARTED, query);
		} catch (QuartetException e) {
			String exceptionMessage = MessageUtil.formMessage("activepivot-server", "EXCEPTION");
			logger.log(Level.WARNING, exceptionMessage, e);
			// Restart failures are published to subscribers as failure events instead of being
			// thrown back to the missing-locations notifier.
			publish(convertExceptionInFailureEvent(getId(), e));
		}
	}

	/**
	 * Key read from the stream properties by readMaxResultLimitFromStreamProperties; its value
	 * must parse as an int.
	 */
	protected static final String GAQ_MAX_RESULT_LIMIT = "qfs.streaming.GET_AGGREGATES.resultLimit";
	
	/**
	 * Non-blocking registration of the continuous get aggregates query.
	 */
	protected class Registration extends ANonBlockingRegistration {

		/**
		 * The query captured when the registration was created; every attempt converts and
		 * registers this same query.
		 */
		protected final IGetAggregatesQuery q;
		/**
		 * Written by doRegister on each attempt and read by doValidateDependencies to detect
		 * changes in the unresolved locations.
		 */
		protected LocationUtil.ConvertLocationsResult conversionResult;
		/**
		 * Null until doRegister finishes and again after reset; volatile because reset and cancel
		 * can run on other threads.
		 */
		protected volatile ContinuousQueriesHolder holder;

		/**
		 * Shared with both listeners, which check it to decide whether events must be ignored.
		 * doInit resets it to INITIALIZING at the start of each attempt.
		 */
		protected final AtomicReference<RegistrationState> registrationState = new AtomicReference<RegistrationState>(RegistrationState.INITIALIZING);

		public Registration(IGetAggregatesQuery query) {
			this.q = query;
		}

		/**
		 * Also clears the stream-level measureAliases, so nothing can be converted until the next
		 * doRegister resolves them again.
		 */
		protected void reset() {
			conversionResult = null;
			measureAliases = null;

			ContinuousQueriesHolder h = holder;
			if(h!=null) {
				IContinuousQuery<ICellSet,?> registered = h.cQuery;
				h.unregisterAll();
				holder = null;
				// The stream's query is cleared only if it is still the one this holder
				// registered, so a reset never drops a query registered by a newer attempt.
				if (GetAggregatesStream.this.cQuery == registered) {
					GetAggregatesStream.this.cQuery = null;
				}
			}
		}

		protected void doInit(IActivePivotVersion latest) throws QuartetException {
			registrationState.set(RegistrationState.INITIALIZING);
			IActivePivotContext context = latest.getContext();
			// A continuous query cannot follow a pivot pinned to a fixed epoch, so a context that
			// contains IAsOfEpoch aborts the attempt with QueryException.
			if(context.get(IAsOfEpoch.class)!=null) {
				throw new QueryException(GetAggregatesStream.this.query, "activepivot-core", "EXC_CONTINUOUS_QUERY_ON_FIXED_EPOCH",context.get(IAsOfEpoch.class));
			}
		}


		protected void doRegister(IMultiVersionActivePivot mvPivot, IActivePivotContext context) throws QuartetException {
			// Must not run twice without a reset in between; a leftover holder would leave its
			// queries registered with nothing to release them.
			assert null==holder : "holder is not null";
			final IActivePivotVersion latest = mvPivot.getHead();

			// Normal locations check
			conversionResult = ServicesUtil.convertQueryLocations(latest, q);

			// Define measures
			if (!conversionResult.getConvertedLocations().isEmpty()) {
				measureAliases = ServicesUtil.resolveQueryMeasures(latest, q);
			}

			// In strict mode any unresolved location fails the stream. The failure lists every
			// unresolved location separated by spaces, and nothing is registered.
			if (!conversionResult.getUnresolvedLocations().isEmpty() && streamProperties.getStrictMode()) {
				// We're in strict mode and we have unresolved location, abort and publish a {@link FailureEvent}
				StringBuilder sb = new StringBuilder();
				for (ILocation loc : conversionResult.getUnresolvedLocations().keySet()) {
					sb.append(" ").append(loc.toString());
				}
				publish(convertExceptionInFailureEvent(GetAggregatesStream.this.getId(),
						new QuartetException(MessageUtil.formMessage(
								"activepivot-server",
								"EXC_UNRESOLVED_LOC",
								q.getPivotId(),
								sb.toString()))));
				// Returning here leaves holder null, so doCompleteRegistration has no listener to
				// replay and reports success.
				return;
			}

			IContinuousQuery<ICellSet,?> cQuery = null;
			GetAggregatesListener listener=null;
			
			if (! conversionResult.getConvertedLocations().isEmpty()) {
				// register continuous query.
				Properties props = new Properties();
				// The stream's push-data flag is passed to the continuous query under the property
				// key "isPushEnabled".
				props.setProperty("isPushEnabled", String.valueOf(streamProperties.getPushData()));
				listener = new GetAggregatesListener(registrationState);
				// Registered under the stream's id, which is also the name the error path below
				// uses to unregister it.
				cQuery = mvPivot.registerContinuousQuery(GetAggregatesStream.this.getId(), q, props, Collections.singletonList(listener));
			}

			IMissingLocationsQueryHandler handler = null;
			MissingLocationListener missingLocationListener = null;

			try {
				if (!conversionResult.getUnresolvedLocations().isEmpty()) {
					// With some locations currently unresolved, we are waiting for them to be defined.
					missingLocationListener = new MissingLocationListener(registrationState, GetAggregatesStream.this);
					MissingLocationsQuery query = new MissingLocationsQuery(conversionResult.getUnresolvedLocations(), missingLocationListener);
					handler = (IMissingLocationsQueryHandler) pivot.execute(query);
				}
			} catch(QuartetException | RuntimeException e) {
				// If the missing-locations query fails, the continuous query just registered is
				// removed before rethrowing, so no query stays registered without a holder to
				// release it.
				mvPivot.unregisterContinuousQuery(GetAggregatesStream.this.getId());
				throw e;
			}
			// A holder is created even when cQuery and listener are null (all locations
			// unresolved), so reset can still unregister the missing-locations handler.
			holder = new ContinuousQueriesHolder(mvPivot, cQuery, listener, handler, missingLocationListener);
			GetAggregatesStream.this.cQuery = cQuery;
		}

		/**
		 * Runs after doRegister: it publishes the first snapshot from the head version, then
		 * checks whether the unresolved locations have changed since registration.
		 */
		protected IActivePivotVersion doValidateDependencies(IMultiVersionActivePivot mvPivot) throws QuartetException {
			final IActivePivotVersion latest = mvPivot.getHead();
			if (cQuery != null && !conversionResult.getConvertedLocations().isEmpty()) {
				// Publish first snapshot data
				long epochId = latest.getEpochId();
				String branch = latest.getEpoch().getBranch();
				try {
					// The snapshot is the full head result published as added cells, so
					// subscribers begin from a complete view before incremental updates arrive.
					AggregatesEvent result = convertCellSet(epochId, branch, latest.execute(q), null);
					if (result==null) {
						// publish an empty AggregateEvent
						result = new AggregatesEvent(GetAggregatesStream.this.getId(), nextId(), epochId, queryId, branch, Collections.emptyList());
					} else {
						result.setId(nextId());
					}
					publish(result);
				} catch (MdxTooManyCellsException ex) {
					handleTooManyCellSetException(ex);
				}
			}
			if (!conversionResult.getUnresolvedLocations().isEmpty()) {
				// We need to revalidate the unresolved locations on the new latest pivot
				LocationUtil.ConvertLocationsResult newConversionResult = ServicesUtil.convertQueryLocations(latest, q);
				// If any location was resolved or went missing in the meantime, the registered
				// queries no longer match the pivot, so everything is reset and null is returned
				// instead of a version.
				if (!newConversionResult.getUnresolvedLocations().equals(conversionResult.getUnresolvedLocations())) {
					reset();
					return null;
				}
			}
			return latest;
		}

		/**
		 * Returns false after a reset whenever the attempt must be redone, and true otherwise,
		 * including when holder is null.
		 */
		protected boolean doCompleteRegistration(IActivePivotVersion validatedVersion) throws QuartetException {
			ContinuousQueriesHolder h = holder;
			if (null!=h) {
				if (null!=h.listener) {
					// Updates buffered while registering are replayed up to the validated epoch;
					// if the listener switched the state to RESTART during the replay, this
					// attempt is abandoned.
					h.listener.replayInitializationUpdates(validatedVersion.getEpochId());
					if (registrationState.get()==RegistrationState.RESTART) {
						reset();
						return false;
					}
				} else {
					// With no continuous query registered, nothing needs to be replayed, so the
					// state is set to REGISTERED directly.
					registrationState.set(RegistrationState.REGISTERED);
				}
				// A location resolved while events were being ignored would otherwise be lost, so
				// the attempt is reset and retried.
				if (null!=h.missingLocationListener && h.missingLocationListener.missedEvent) {
					reset();
					return false;
				}
			}
			return true;
		}

		public void onStop() {
			// Resets first so nothing stays registered. A failure event built from the
			// attempt-limit message is published only when the registration was not cancelled.
			reset();
			if(!cancelled.get()) {
				publish(FailureEvent.createFromThrowable(GetAggregatesStream.this.getId(), nextId(), 
						new QuartetException(MessageUtil.formMessage("activepivot-core", "EXC_FAIL_REGISTRATION_ATTEMPT_LIMIT", q))));
			}
		}

		@Override
		public void cancel() {
			// Setting STOPPED before anything else makes both listeners ignore events that arrive
			// while the queries are being unregistered.
			registrationState.set(RegistrationState.STOPPED);
			super.cancel();
			reset();
		}

		public void onAsyncException(IEpoch epoch, Exception exception) {
			// Exceptions raised by asynchronous attempts are not thrown; they are published to
			// subscribers as failure events that wrap the cause.
			publish(convertExceptionInFailureEvent(GetAggregatesStream.this.getId(),
					new QuartetException(MessageUtil.formMessage(
							"activepivot-server",
							"EXC_FAIL_REGISTRATION",
							q), exception)));
		}
	}

	public String getContinuousQueryName(){
		// Returns descriptive text instead of null when no continuous query is registered.
		if(cQuery==null)
			return "Continuous GetAggregates query not registered";
		return cQuery.getName();
	}

	/**
	 * The attribute names in getAvailableAttributes match these bean-style getters, for example
	 * "locations" for getLocations and "pivotId" for getPivotId.
	 */
	public String[] getLocations(){
		Collection<ILocation> locations =query.getLocations();
		String[] res = new String[locations.size()];
		int i = 0;
		for (ILocation location : locations) {
			res[i++] = String.valueOf(location);
		}
		return res;
	}

	public String[] getMeasures(){
		Collection<String> measures = query.getMeasureSelections();
		String[] res = new String[measures.size()];
		int i = 0;
		for (String measure : measures) {
			res[i++] = measure;
		}
		return res;
		
	}

	public String[] getAdditionalMeasures(){
		Collection<IMeasureMemberDescription> measures = query.getAdditionalMeasures();
		String[] res = new String[measures.size()];
		int i = 0;
		for (IMeasureMemberDescription measure : measures) {
			res[i++] = measure.getName();
		}
		return res;
		
	}

	public String getPivotId() {
		return query.getPivotId();
	}

	protected IMultiVersionActivePivot getPivot() {
		// Looked up by pivot id on every call, so the current pivot registered under that id is
		// returned.
		return (IMultiVersionActivePivot) activePivotManager.getActivePivots().get(query.getPivotId());
	}

	protected IHierarchicalMapping getHierarchicalMapping() {
		// Called once per conversion, going through the pivot's most recent version and its
		// aggregate provider.
		return getPivot().getMostRecentVersion().getAggregateProvider().getHierarchicalMapping();
	}

	public String[] getContextValues(){
		final List<? extends IContextValue> contextValues=query.getContextValues();
		String[] res = new String[contextValues.size()];
		int i = 0;
	   for (IContextValue context : contextValues) {
			res[i++] = String.valueOf(context);
		}
		return res;
	}
	
	/**
	 * Groups everything one attempt registered, so reset can release it in one call; synchronized
	 * methods keep concurrent reset and cancel from unregistering twice.
	 */
	protected static class ContinuousQueriesHolder {

		protected final IContinuouslyQueryable queryable;
		protected IContinuousQuery<ICellSet,?> cQuery;
		protected GetAggregatesListener listener;
		protected IMissingLocationsQueryHandler missingLocationsHandler;
		protected MissingLocationListener missingLocationListener;

		public ContinuousQueriesHolder(IContinuouslyQueryable queryable, IContinuousQuery<ICellSet,?> cQuery, GetAggregatesListener listener, IMissingLocationsQueryHandler missingLocationsHandler, MissingLocationListener missingLocationListener) {
			this.queryable = queryable;
			this.cQuery = cQuery;
			this.listener = listener;
			this.missingLocationsHandler = missingLocationsHandler;
			this.missingLocationListener = missingLocationListener;
		}

		public synchronized void unregisterAll() {
			try {
				// The missing-locations handler is released first, and the finally block still
				// unregisters the continuous query if that step throws.
				unregisterMissingLocationHandler();
			} finally {
				if (null!=cQuery) {
					queryable.unregisterContinuousQuery(cQuery.getName());
					// Clearing the fields makes a second unregisterAll call do nothing.
					cQuery = null;
					listener = null;
				}
			}
		}

		public synchronized void unregisterMissingLocationHandler() {
			if (null!=missingLocationsHandler) {
				// Clearing the handler and its listener makes repeated calls do nothing.
				missingLocationsHandler.unregister();
				missingLocationsHandler = null;
				missingLocationListener = null;
			}
		}
	}

	/**
	 * Forwards each update to viewUpdated through a base class that receives the shared
	 * registration state; the discarded-update and before-replay hooks do nothing.
	 */
	protected class GetAggregatesListener extends AFastForwardingRegistrationAwareListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>>
	implements IGetAggregatesContinuousQueryListener {

		public GetAggregatesListener(AtomicReference<RegistrationState> registrationState) {
			super(registrationState);
		}

		@Override
		protected void onViewUpdated(IVersionedContinuousQueryUpdate<ICellSet> update) {
			GetAggregatesStream.this.viewUpdated(update);
		}

		protected void onDiscardedUpdate(long eventId, IVersionedContinuousQueryUpdate<ICellSet> update) {}
		protected void beforeUpdateReplay(long firstReplayedEpochId, IVersionedContinuousQueryUpdate<ICellSet> firstReplayedUpdate) {}
		
	}

	/**
	 * Wraps the stream as the delegate and forwards events only while the shared registration
	 * state allows them.
	 */
	protected static class MissingLocationListener implements IMissingLocationsQueryListener {
		protected final IMissingLocationsQueryListener delegate;
		protected final AtomicReference<RegistrationState> registrationState;
		
		protected volatile boolean missedEvent = false;
		
		public MissingLocationListener(AtomicReference<RegistrationState> registrationState, IMissingLocationsQueryListener delegate) {
			this.registrationState = registrationState;
			this.delegate = delegate;
		}

		@Override
		public void onLocationResolved(IMissingLocationsQuery query, ILocation resolvedLocation) {
			// An ignored event is recorded in missedEvent, so doCompleteRegistration can reset and
			// retry instead of losing the resolution.
			if(ACancellableRegistration.shouldIgnoreEvent(registrationState)) {
				missedEvent = true;
				return;
			}
			delegate.onLocationResolved(query, resolvedLocation);
		}

		@Override
		public void onQueryResolved(IMissingLocationsQuery query) {
			if(ACancellableRegistration.shouldIgnoreEvent(registrationState)) {
				missedEvent = true;
				return;
			}
			delegate.onQueryResolved(query);
		}
	}
	
	public List<IProperty> getAvailableAttributes() {
		// The first six attributes come from this class's query getters; the rest use names not
		// defined in this class.
		return Arrays.<IProperty>asList(
				new Property("Continuous query - Name", "continuousQueryName"),
				new Property("Continuous query - Locations", "locations"),
				new Property("Continuous query - Measures", "measures"),
				new Property("Continuous query - Additional measures", "additionalMeasures"),
				new Property("Continuous query - Context values", "contextValues"),
				new Property("Continuous query - Pivot Id", "pivotId"),

				new Property("Id", "streamId"),
				new Property("Publication Domain", "publicationDomain"),
				new Property("State (Initial)", "initialState"),
				new Property("State (Current)", "status"),
				new Property("Do Push Data ?", "pushData"),
				new Property("Stream Type", "type"),
				new Property("Stream Custom Properties", "customProperties"),
				new Property("User Name", "userName"));
	}
	
}
