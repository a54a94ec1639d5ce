package com.syvirel.biz.pivot.streaming.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveAction;
import com.selsaren.logging.MessagesServer;
import com.selsaren.multiversion.impl.Epoch;
import com.syvirel.biz.pivot.IFutureQueryResult;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.impl.ContextSnapshot;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.dto.CellDTO;
import com.syvirel.biz.pivot.dto.CellSetDTO;
import com.syvirel.biz.pivot.query.IMDXQuery;
import com.syvirel.biz.pivot.streaming.ICellSetDTOState;
import com.syvirel.biz.pivot.streaming.IMdxStream;
import com.syvirel.biz.pivot.streaming.IMdxStreamIdentifier;
import com.syvirel.biz.pivot.streaming.IMdxStreamNode;
import com.syvirel.biz.pivot.streaming.IMdxStreamRegister;
import com.syvirel.biz.pivot.webservices.impl.CellSetDTOState;
import com.syvirel.biz.pivot.webservices.impl.CellSetState;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.utils.impl.ServicesUtil;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.IStreamPublisher;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Implementation of {@link IMdxStream}. This implementation publishes the results of
 * an MDX query, either as full cell sets or as updated cells. The current view is
 * computed only if {@link IStreamProperties#getPushData()} is {@code true}.
 *
 *
 */
public class MdxStream extends AMdxStream implements IMdxStream {
	private static final long serialVersionUID = -7311688341718476212L;

	/** Logger */
	private static Logger logger = MessagesServer.getLogger(MdxStream.class);
	
	/**  Context values kept from inherited queries */
	protected static final List<Class<? extends IContextValue>> mdxContextValues = Arrays.asList(
			IQueriesTimeLimit.class,
			IMdxContext.class,
			IAsOfEpoch.class,
			IBranch.class,
			ISubCubeProperties.class);

	/** Register of the MDX continuous queries - see {@link IMdxStreamNode}  */
	protected IMdxStreamRegister mdxStreamRegister;

	/** Cell set state for optimisation*/
	@Deprecated
	protected final CellSetDTOState cellsState = new CellSetDTOState(Epoch.INITIAL_EPOCH);
	protected CellSetState cellSetState = new CellSetState(Epoch.INITIAL_EPOCH);

    /** The current query task */
    protected volatile Future<?> currentQueryFuture;
	
	/** Previous cell set axes */
	protected List<IMdxCellSetAxis> previousAxes;
	
	/**
	 * Build a new stream.
	 * @param mdxQuery - MDX query
	 * @param properties - stream properties
	 * @param publisher - stream publisher
	 */
	public MdxStream(IMDXQuery mdxQuery, IStreamProperties properties, IStreamPublisher publisher) {
		super(mdxQuery, properties, publisher);
	}
	
	
	/**
	 * Provide the requisite register.
	 * @param mdxStreamRegister register to be used.
	 */
	public void setMdxStreamRegister(IMdxStreamRegister mdxStreamRegister) {
		this.mdxStreamRegister = mdxStreamRegister;
	}
	
	public ICellSetDTOState getCellsState() {
		return cellsState;
	}
	
	public CellSetState getCellSetState() {
		return cellSetState;
	}
	
	@Override
	public synchronized void init(Properties props) throws AgentException {
		if(mdxStreamRegister==null) {
			throw new AgentException("activepivot-server", "EXC_STREAM_NO_MDXSTRREG", new Object[] {this});
		}
		super.init(props);
	}
	
	@Override
	public synchronized List<IStreamEvent> getCurrentView() throws AgentException {
		if (getStatus() != IAgent.State.PAUSED && getStatus() != IAgent.State.STARTED) {
			throw new AgentException("activepivot-server", "EXC_UNEXP_STATE", new Object[] { getStatus() });
		}
		
		long start = System.nanoTime();
		
		try {
			CellSetEvent event;
			// With push data off or no query, a placeholder event is returned: epoch -1 and no
			// cell set, and the pivot id is "(null)" when no pivot is bound.
			if(streamProperties.getPushData() && query!=null) {
				IMdxStreamIdentifier id = getOrCreateIdentifier();
				// The query runs against the continuously queryable pivot that the identifier
				// resolved, so it follows the cube named in the FROM clause.
				MdxCellSet cellSet = MdxStreamHelper.executeContextually(id.getContinuouslyQueryable(), (IMDXQuery)query);
				CellSetDTO cellSetDTO = MdxStreamHelper.convertToCellSetDTO(cellSet, ((IMDXQuery) query).getCellsOnly());
				String pivotId = pivot.getId();
				event = new CellSetEvent(getId(),
						nextId(),
						cellSet.getEpoch().getId(),
						queryId,
						pivotId,
						cellSetDTO);
			} else {
				String pivotId = pivot == null ? "(null)" : pivot.getId();
				event = new CellSetEvent(getId(), nextId(), -1L, null, pivotId, null);
			}

			// Everything went fine
			if (logger.isLoggable(Level.FINEST)) {
				long duration = System.nanoTime() - start;
				double elapseInMSeconds = duration / 1000000D;
				String queryString = ((IMDXQuery) query).toString().replace(System.lineSeparator(), " ");
				logger.log(Level.FINEST, "DEB_GETCURRVIEW_TIME", new Object[] { String.valueOf(this), elapseInMSeconds, queryString });
			}
			
			// Return the current view
			return Collections.singletonList((IStreamEvent) event);
		} catch (Exception e) {
			// Any failure is logged with the query flattened to one line and then rethrown wrapped
			// as an AgentException, so callers see a single exception type.
			String queryString = ((IMDXQuery) query).toString().replace(System.lineSeparator(), " ");
			logger.log(MessageUtil.logRecord(Level.SEVERE, e, "activepivot-server", "EXC_GETCURRVIEW", new Object[] { String.valueOf(this), queryString }));
			throw new AgentException(e);
		}
	}

	@Override
	protected synchronized void restart(IAgent.State streamState, IMDXQuery previousQuery) throws QuartetException {
		if (streamState != IAgent.State.PAUSED && streamState != IAgent.State.STARTED) {
			throw new QuartetException("activepivot-server", "EXC_UNEXP_STATE", new Object[] { streamState });
		}

		// Unsubscribing first cancels any running query task and leaves the register before the
		// new query is set up, so two subscriptions are never active together.
		unsubscribe();
		
		long start = System.nanoTime();

		// An empty or null query content does nothing beyond the unsubscribe: the stream stays
		// detached until a query with content is set.
		if ((((IMDXQuery) query).getContent() != null) && (((IMDXQuery) query).getContent().length() > 0)) {
			IMdxStreamIdentifier id = getOrCreateIdentifier();
			// STARTED streams subscribe to the register to receive continuous updates; PAUSED
			// streams only execute the query once and publish the result.
			if (streamState == IAgent.State.STARTED) {
				// Start stream
				pivot = id.getContinuouslyQueryable();
				// The register subscription comes after the pivot is assigned, so a subscriber is
				// never registered while holding the previous pivot.
				mdxStreamRegister.subscribe(this);
				
			} else {
				try {
					executeAndPublishQuery();
				} catch (Exception e) {
					// Wrap exception
					throw new QuartetException("Exception encountered while executing the query", e);
				}
			}
		}
		
		// Everything went fine
		if (logger.isLoggable(Level.FINEST)) {
			long duration = System.nanoTime() - start;
			double elapseInMSeconds = duration / 1000000D;
			String queryString = ((IMDXQuery) query).toString().replace(System.lineSeparator(), " ");
			logger.log(Level.FINEST, "DEB_RESTART_TIME", new Object[] { this, elapseInMSeconds, queryString });
		} 
	}
	
	/**
	 * Wrapper for the query execution and update of the view
	 */
	protected void executeAndPublishQuery() {
		
		// ASYNC runs the task inline in the caller through compute(), while SYNC and FULL_SYNC use
		// invoke(), which waits for the task to finish.
		switch (streamProperties.getInitialPublicationMode()) {
		
		case ASYNC:
			MdxAsynchronousExecutionTask dataPublication = new MdxAsynchronousExecutionTask();
			dataPublication.compute();
			
			break;

		case FULL_SYNC:
		case SYNC:
			MdxSynchronousExecutionTask dataPublicationSync = new MdxSynchronousExecutionTask();
			dataPublicationSync.invoke();
			break;

		default:
			throw new IllegalArgumentException("Unknown publication mode: " + streamProperties.getInitialPublicationMode());
		}

	}
	
	
	/**
	 * Execute an MDX query synchronously and publish immediately the result.
	 */
	protected class MdxSynchronousExecutionTask extends CancellableRecursiveAction {

		private static final long serialVersionUID = 1L;

		/** The MDX query */
		protected final IMDXQuery query;
		
		public MdxSynchronousExecutionTask() {
			this.query = (IMDXQuery) MdxStream.this.query;
		}

		@Override
		protected void compute()  {
			// Registration expects no current task and throws IllegalStateException if one is
			// already set, so two queries never run on this stream at once.
			MdxStream.this.setCurrentQueryFuture(null, this);
			try {
				MdxCellSet cellSet = MdxStreamHelper.executeContextually(
						MdxStream.this.activePivotManager,
						query,
						MdxStream.this.getOrCreateIdentifier());

				if (cellSet != null) {
					MdxStream.this.updateView(cellSet, query.getCellsOnly());
				}
			}
			catch (Exception ex) {
				// The exception is recorded on the task rather than rethrown, so invoke() in
				// executeAndPublishQuery reports the failure to its caller.
				completeExceptionally(ex);
			} finally {
				// Clearing happens in finally and only when this task is still current, so a newer
				// task registered meanwhile is not erased.
				MdxStream.this.clearCurrentQueryFuture(this);
			}
		}

		@Override
		public String toString() {
			return "MdxSynchronousExecutionTask [query=" + query + "]";
		}

	}

	/**
	 * Execute an MDX query asynchronously and publish the result when available.
	 */
	protected class MdxAsynchronousExecutionTask extends CancellableCountedCompleter<Void> {

		private static final long serialVersionUID = 1L;

		/** Future cell set which is being computed */
		protected Future<MdxCellSet> futureCellSet;

		/** The MDX query */
		protected final IMDXQuery query;
		
		
		public MdxAsynchronousExecutionTask() {
			// A null parent makes this the root completer; its completion hooks run once the
			// pending count reaches zero.
			super((CancellableCountedCompleter<?>) null);
			this.query = (IMDXQuery) MdxStream.this.query;
		}

		@Override
		protected void computeSafely() throws Throwable {
			MdxStream.this.setCurrentQueryFuture(null, this);
			
			IFutureQueryResult<MdxCellSet> future = MdxStreamHelper.executeContextuallyAsync(
					this,
					MdxStream.this.activePivotManager,
					query,
					MdxStream.this.getOrCreateIdentifier());

			// The timeout is scheduled only after the future exists, so the query time limit
			// applies to the asynchronous execution too.
			future.scheduleTimeout();
			
			futureCellSet = future;

			// The pivot may have changed between executions
			MdxStream.this.pivot = (IMultiVersionActivePivot) MdxStream.this.activePivotManager.getActivePivots().get(future.getPivot().getId());
		}

		/**
		 * The asynchronous query may still be running here; tryComplete only lowers the pending
		 * count, and onRegularCompletion runs once it reaches zero.
		 */
		protected void afterCompute(Throwable t) {
			// Here the task is not necessarily completed!
			tryComplete();
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			
			MdxStream.this.clearCurrentQueryFuture(this);
			
			// get() returns at once because completion is only triggered after the query result is
			// available.
			MdxCellSet cellSet = futureCellSet.get();

			if (cellSet != null) {
				MdxStream.this.updateView(cellSet, query.getCellsOnly());
			}
		}

		@Override
		public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
			MdxStream.this.clearCurrentQueryFuture(this);

			// The failure is published to subscribers before the superclass decides how it
			// propagates.
			MdxStream.this.publishFailure(ex);
			return super.onExceptionalCompletion(ex, caller);
		}

		@Override
		public String toString() {
			return "MdxAsynchronousExecutionTask [query=" + query + "]";
		}

	}

	

	/**
	 * Convert the MDX result and publish it, either as a full cell set or as updated cells.
	 * @param cellSet result of the query.
	 * @param getCellsOnly query.isGetCellsOnly()
	 */
	protected void updateView(MdxCellSet cellSet, boolean getCellsOnly) {
		// The slicer axis goes first, so axis comparison with the previous result also notices
		// slicer changes.
		List<IMdxCellSetAxis> newAxes = new LinkedList<>();
		if (cellSet.getSlicerAxis() != null)
			newAxes.add(cellSet.getSlicerAxis());
		newAxes.addAll(cellSet.getAxes());
		
		CellSetDTO cellSetDTO = null;
		List<CellDTO> cells = null;
		
		String streamCubeName = cellSetState.getCubeName();
		String updateCubeName = cellSet.getCube();
		boolean areSameCube;
		if (streamCubeName == null) {
			areSameCube = updateCubeName == null;
		} else {
			areSameCube = streamCubeName.equals(updateCubeName);
		}

		// Only cell deltas are sent when the cube and the axes are unchanged and a previous full
		// publication left default members in the state; otherwise the whole cell set is sent.
		if (areSameCube && MdxCellSet.areAxesEqual(this.previousAxes, newAxes) && cellSetState.getDefaultMembers() != null) {
			
			// Update only required cells
			cells = MdxStreamHelper.convertToCellsDTOAndUpdate(
					cellSet, cellSetState);

		} else {
			cellSetDTO = MdxStreamHelper.convertToCellSetDTOAndUpdate(
					cellSet, getCellsOnly, cellSetState);
		}
		this.previousAxes = newAxes;
		
		// An incremental update with no changed cells publishes nothing.
		if (cellSetDTO != null) {
			// Publish the view
			publishCellSetDTO(cellSet.getEpoch(), cellSetDTO, pivot.getId());
		} else if (!cells.isEmpty()) {
			List<String> cellProps = MdxStreamHelper.cellPropertiesAsString(cellSetState.getCellProperties());
			viewUpdated(cellSet.getEpoch(), cells, cellProps);
		}
	}
	
	
	

	@Override
	protected void notSynchUnsubscribe() {
        // Cancel the running query first
		Future<?> queryFuture = currentQueryFuture;
		// The field is read once into a local because it is volatile and may be replaced
		// concurrently; clearing uses the local so only that same task is removed.
		if(queryFuture!=null) {
			queryFuture.cancel(true);
			clearCurrentQueryFuture(queryFuture);
		}
		
		mdxStreamRegister.unsubscribe(this);
	}

    /**
     * Atomically set a new task as current one
     *
     * @param expected the task expected to be the current one
     * @param updated the new task
     */
    protected synchronized void setCurrentQueryFuture(Future<?> expected, Future<?> updated) {
    	Future<?> current = this.currentQueryFuture;
    	// Reference comparison, not equals: the swap succeeds only for the exact task instance
    	// expected.
    	if (expected != current) {
    		throw new IllegalStateException("Expected " + expected + " but was " + current);
    	}
    	currentQueryFuture = updated;
    }


	/**
	 * Clear the current query future.
	 * 
	 * @param expected the task expected to be the current one
	 */
	protected synchronized void clearCurrentQueryFuture(Future<?> expected) {
		Future<?> current = this.currentQueryFuture;
		if (expected == current) {
			currentQueryFuture = null;
		}
	}
	
	@Override
	public synchronized IMdxStreamIdentifier createIdentifier() throws QuartetException {
		return getOrCreateIdentifier();
	}
	
	
	/**
	 * Builds the identifier and links this stream to the queryable if possible.
	 * 
	 * @return identifier.
	 * @throws QuartetException if query is not set/is not valid
	 */
	protected synchronized IMdxStreamIdentifier getOrCreateIdentifier() throws QuartetException {
		// The identifier is rebuilt when the query object changes by reference, even if its
		// content stays the same.
		if (identifier == null || (((IMdxStreamIdentifier)identifier).getQuery() != query)) {
			// Identifier not set or query changed 
			updateIdentifier();
		}
		return (IMdxStreamIdentifier) identifier;
	}
	
	protected synchronized void updateIdentifier() throws QuartetException {
		if (query == null) {
			throw new QuartetException("Invalid query (null)");
		}
		
		// Parse query
		ISelectStatement selectStatement;
		try {
			selectStatement = MdxParsingUtils.parseSelect(((IMDXQuery) query).getContent());
		} catch (Exception e) {
			String queryString = ((IMDXQuery) query).toString().replace(System.lineSeparator(), " ");
			throw new QuartetException(queryString, e);
		}
		if (selectStatement == null) {
			throw new QuartetException("Cannot parse query " + query);
		}
		
		// Cube targeted by the parsed query
		String cubeName = selectStatement.getFromClause().getCube();
		
		// Switching to a different cube clears the cell set state, so the next update publishes a
		// full cell set instead of deltas.
		if (this.pivot != null && !this.pivot.getId().equals(cubeName)) {
			// Cube changed - reset state
			cellSetState.clear();
		}
		
		// Resolve the queried cube
		pivot = (IMultiVersionActivePivot) activePivotManager.getActivePivots().get(cubeName);
		
		if (pivot == null) {
			throw new QuartetException("Cannot find cube " + cubeName);
		}

		// Applying the query context values changes the pivot's shared context; the snapshot lets
		// the finally block restore it.
		IContextSnapshot snap = ServicesUtil.applyContextValues(pivot, ((IMDXQuery) query).getContextValues(), true);
		
		// Compute the context more precisely (i.e. restrict to the query measures)
		// It only contains the context values necessary for this specific query & cube.
		IContextSnapshot queryContext; 
		try {
			// Set measures from the MDX tree into a provider
			IMeasuresProvider measureProv = MdxStreamHelper.resolveQueryMeasures(pivot, (IMDXQuery) query);
			
			queryContext = pivot.getContext().computeMeasureFilteredContext(measureProv.getAllMeasureNames(), measureProv);
			
			// Keep some context values from inherited query
			Map<Class<? extends IContextValue>, IContextValue> map = new HashMap<>(queryContext.getContextValues());
			// These context values are copied from the pivot context only when the
			// measure-filtered context dropped them, so time limit, epoch, branch and sub-cube
			// settings still apply.
			for (Class<? extends IContextValue> clazz : mdxContextValues) {
				if (queryContext.get(clazz) == null) {
					IContextValue value = pivot.getContext().get(clazz);
					if (value!=null) {
						map.put(clazz, value);
					}
				}
			}
			
			queryContext = new ContextSnapshot(map, queryContext.isRestrictedToLocalAccess());
		} finally {
			// The pivot context is restored even when measure resolution fails, so other queries
			// do not see this query's context values.
			ServicesUtil.replaceContextValues(pivot.getContext(), snap);
		}
		
		identifier = new MdxStreamIdentifier(selectStatement, (IMDXQuery) query, pivot, queryContext, true);
	}

	
	@Override
	public String getType() {
		return "MDX";
	}
	
	
	public String getContinuousQueryName() {
		IMdxStreamNode streamNode = mdxStreamRegister.findOwningNode(this);
		if(streamNode==null) {
			return "Continuous mdx query not registered";
		}
		else {
			return streamNode.getContinuousQueryName();
		}
	}

	@Override
	protected boolean hasSameIdentifier(IMdxStreamIdentifier mdxStreamIdentifier,IMdxStreamIdentifier mdxNodeIdentifier) {
		// The node must share the very query and an equivalent identifier; the identifier alone
		// matches queries that differ only in whitespace or case.
		return mdxNodeIdentifier.getQuery().equals(query) && mdxNodeIdentifier.equals(mdxStreamIdentifier);
	}
	
}
