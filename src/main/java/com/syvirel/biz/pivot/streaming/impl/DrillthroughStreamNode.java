package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughProperties;
import com.syvirel.biz.pivot.dto.DrillthroughResultDTO;
import com.syvirel.biz.pivot.dto.DrillthroughRowDTO;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.DrillthroughMaxRowsException;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.IDrillthroughUpdate;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQuery;
import com.syvirel.biz.pivot.query.impl.DrillthroughQuery;
import com.syvirel.biz.pivot.query.missing.IUnresolvedPath;
import com.syvirel.biz.pivot.streaming.IActivePivotStreamIdentifier;
import com.syvirel.biz.pivot.streaming.IDrillthroughStream;
import com.syvirel.biz.pivot.streaming.IDrillthroughStreamNode;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.tech.streaming.IStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Customization of {@link AActivePivotStreamNode} to support 
 * {@link IDrillthroughQuery} computation in the streaming engine.
 * 
 *
 */
public class DrillthroughStreamNode 
		extends AActivePivotStreamNode<IDrillthroughStream, IDrillthroughQuery, List<IDrillthroughRow>, IDrillthroughUpdate>
		implements IDrillthroughStreamNode {

	/** serialVersionUID */
	private static final long serialVersionUID = -5651482460131696254L;

	/** Name of the continuous query behind this node */
	protected String cQueryName = null;

	/** <p>Field <code>drillthroughStreamNodeRegistry</code>.</p> */
	protected final DrillthroughStreamRegister drillthroughStreamNodeRegistry;
	
	/** Index to compute the name of the drillthrough continuous queries */
	protected static final AtomicInteger cQueryIndex = new AtomicInteger();

	/** State maintained by this node */
	protected final DrillthroughRowsState state;
	
	/** StreamNode statistics */
	protected final StreamNodeStatistics statistics = new StreamNodeStatistics();
	
	/** 
	 * Value that defines the maximum number of rows not to be reached
	 * another way it's the maximum number of rows allowed
	 * 
	 * An exception will be thrown in case of reaching the threshold when {@link #checkMaxRows} is <code>true</code>  
	 *  
	 * It's used in the {@link #viewUpdated(IDrillthroughUpdate)} method.
	 */
	protected final int maxRowsForViewUpdated;

	/**
	 * boolean field used for testing max rows values limitations on
	 * {@link #viewUpdated(IDrillthroughUpdate)}.
	 */
	protected final boolean checkMaxRows;
	
	/** Streams that have already been notified of the node current state */
	protected Map<IDrillthroughStream, Object> firstNotifiedStreams;
	
	/** Current failure on {@link #viewUpdated(IDrillthroughUpdate)} method */
	protected Exception failure;

	/**
	 * <p>Constructor for DrillthroughStreamNode.</p>
	 *
	 * @param streamNodeRegistry a {@link com.syvirel.biz.pivot.streaming.impl.DrillthroughStreamRegister} object.
	 * @param identifier a {@link com.syvirel.biz.pivot.streaming.IActivePivotStreamIdentifier} object.
	 * @param stream a {@link com.syvirel.biz.pivot.streaming.IDrillthroughStream} object.
	 */
	public DrillthroughStreamNode(DrillthroughStreamRegister streamNodeRegistry, IActivePivotStreamIdentifier identifier, IDrillthroughStream stream) {
		// The super call runs before the checks below, so a null stream or identifier fails there
		// with a NullPointerException rather than these messages.
		super(identifier, stream.getQuery());
		if (streamNodeRegistry == null) {
			throw new RuntimeException("drillthroughRegister should not be null.");
		}
		if (identifier == null) {
			throw new RuntimeException("identifier should not be null.");
		}
		if (stream.getQuery() == null) {
			throw new RuntimeException("query should not be null.");
		}
		
		this.drillthroughStreamNodeRegistry = streamNodeRegistry;
		this.state = new DrillthroughRowsState();
		
		// Initialize maxRows (-1 disables the limit)
		IContext context = identifier.getContinuouslyQueryable().getContext();

		IDrillthroughProperties props = context.get(IDrillthroughProperties.class);
		int globalMaxRows = DrillthroughProperties.getMaxRowsWithDefault(props);
		// Maps the configured limit to the stored threshold: -1 turns checks off,
		// Integer.MAX_VALUE also turns them off (adding one would overflow), and any other value N
		// is stored as N + 1 so that verifySize fails only when a count reaches N + 1. For
		// example, a limit of 1000 stores 1001, allows 1000 rows and rejects 1001.
		if (globalMaxRows != -1) {
			if (globalMaxRows != Integer.MAX_VALUE) {
				this.maxRowsForViewUpdated = globalMaxRows + 1;
				this.checkMaxRows = true;
			} else {
				this.maxRowsForViewUpdated = Integer.MAX_VALUE;
				this.checkMaxRows = false;

			}
		} else {
			this.maxRowsForViewUpdated = -1;
			this.checkMaxRows = false;
		}
	}
	
	/** {@inheritDoc} */
	public String getType() {
		return "DRILLTHROUGH";
	}
	
	/** {@inheritDoc} */
	public void registration(IContinuousQuery<? extends List<IDrillthroughRow>, ? extends IDrillthroughUpdate> continuousQuery) {
		if (continuousQuery instanceof IDrillthroughContinuousQuery) {
			// Keep the state up to date
			this.state.setState(-1L, ((IDrillthroughContinuousQuery)continuousQuery).getHeaders());
		}
	}
	
	/** {@inheritDoc} */
	public void deregistration(IContinuousQuery<? extends List<IDrillthroughRow>, ? extends IDrillthroughUpdate> continuousQuery) {
		//Do nothing
	}
	
	/**
	 * <p>
	 * Handle and follow the view updated Events.
	 * </p>
	 *
	 * @param update
	 *            Update Event notified to the stream.
	 */
	@Override
	public void viewUpdated(IDrillthroughUpdate update) {
		IContinuousQuery<List<IDrillthroughRow>, ?> continuousQuery = update.getContinuousQuery();
		long startTime = System.nanoTime();
		try {
			// This update concerns this node
			List<IDrillthroughStream> followersSnapshot = null;
			// Events from any continuous query other than the one this node last registered are
			// dropped, and this node unsubscribes from that query. This happens when a
			// resynchronization has replaced the query while old events are still arriving.
			if (!continuousQuery.getName().equals(this.cQueryName)) {
				logger.log(Level.WARNING, "receive a viewUpdated event from an unexpected continuousQuery: " + continuousQuery.getName());
				IDrillthroughContinuousQuery drillthroughQuery = ((IDrillthroughContinuousQuery)continuousQuery);
				drillthroughQuery.removeListener(this);
				return;
			}

			// REFRESH UPDATE
			if (update.isRefreshed()) {
				DrillthroughResultDTO convert = null;
				// The followers are copied and the state is rebuilt under the lock, while
				// publishing happens outside it. This keeps stream callbacks from running while
				// the node is locked, and a stream that registers meanwhile gets the new state
				// from register instead.
				synchronized (this) {
					// Copy the list of followers now, it will be used later for notification
					followersSnapshot = new ArrayList<IDrillthroughStream>(this.followers);
					// Store content in the state
					this.state.clear();
					// The peek flag is false, so each row is stored in the state with a fresh
					// ordinal and not only projected.
					convert = this.drillthroughStreamNodeRegistry.convert(update.getAdded(), false, this.state.getHeaders(), this.state);
				}
				if (convert != null) {
					// A refresh is checked against the full row count. If the limit is exceeded,
					// nothing is published and the failure is reported instead. The state keeps
					// the rows anyway.
					verifySize(convert.getRows() == null ? 0 : convert.getRows().size());
					for (IDrillthroughStream drillthroughStream : followersSnapshot) {
						drillthroughStream.publishDrillthroughDTO(update.getEpoch(), convert);
					}
				}
			} else {
				// INCREMENTAL UPDATE

				List<DrillthroughRowDTO> updatedAndAddedRows = null;
				List<DrillthroughRowDTO> removedRows = null;
				synchronized (this) {
					// Within one update, rows are processed in a fixed order: added rows first,
					// then updated pairs, then removals.
					this.state.setEpoch(update.getEpoch());

					// Process added rows
					{
						// Store content in the state
						List<IDrillthroughRow> added = update.getAdded();
						if (added != null) {
							for (IDrillthroughRow addedRow : added) {
								// New rows get the next free ordinal. Updated rows below reuse the
								// ordinal of the row they replace, so clients can overwrite the
								// row in place.
								DrillthroughRowDTO row = this.state.addRow(addedRow, this.state.getAndIncrementMaxOrdinal());
								if (updatedAndAddedRows == null) {
									updatedAndAddedRows = new ArrayList<DrillthroughRowDTO>();
								}
								updatedAndAddedRows.add(row);
							}
						}
					}

					// Process update
					{
						IPair<List<IDrillthroughRow>, List<IDrillthroughRow>> updated = update.getUdpated();
						if (updated != null) {
							List<IDrillthroughRow> removals = updated.getLeft();
							List<IDrillthroughRow> adds = updated.getRight();
							// Removals and adds are paired by position, with the i-th removal
							// replaced by the i-th add, so the two lists must have equal length.
							if (removals.size() != adds.size()) {
								throw new IllegalStateException("Removals and adds have different sizes " + removals.size() + " != " + adds.size());
							}
							for (int i = 0; i < adds.size(); i++) {
								IDrillthroughRow oldContent = removals.get(i);
								int existingRow = this.state.removeRow(oldContent);
								IDrillthroughRow newContent = adds.get(i);
								DrillthroughRowDTO row = this.state.addRow(newContent, existingRow);
								if (updatedAndAddedRows == null) {
									updatedAndAddedRows = new ArrayList<DrillthroughRowDTO>();
								}
								updatedAndAddedRows.add(row);
							}
						}
					}

					// Process removed rows
					{
						List<IDrillthroughRow> removed = update.getRemoved();
						if (removed != null) {
							for (IDrillthroughRow removedRow : removed) {
								int existingRow = this.state.removeRow(removedRow);
								if (null == removedRows) {
									removedRows = new ArrayList<DrillthroughRowDTO>();
								}
								// A removal is sent as the row ordinal with null content.
								removedRows.add(new DrillthroughRowDTO(existingRow, null));
							}
						}
					}
				}
				// Nothing is published when the update changed no rows.
				if ((updatedAndAddedRows != null && !updatedAndAddedRows.isEmpty()) || (removedRows != null && !removedRows.isEmpty())) {
					// Copy the list of followers now, it will be used later for notification
					followersSnapshot = new ArrayList<IDrillthroughStream>(this.followers);
					// An incremental update is checked against the size of this delta (added plus
					// updated plus removed rows), not the total number of rows held in the state.
					verifySize((updatedAndAddedRows != null ? updatedAndAddedRows.size() : 0) + (removedRows != null ? removedRows.size() : 0));
					for (IDrillthroughStream drillthroughStream : followersSnapshot) {
						drillthroughStream.viewUpdated(update.getEpoch(), updatedAndAddedRows, removedRows);
					}
				}
			}
		} catch (RuntimeException e) {
			// Runtime failures are logged as SEVERE and checked failures as WARNING. Both are
			// stored and sent to every follower.
			handleViewUpdatedException(Level.SEVERE, e);
		} catch (Exception e) {
			handleViewUpdatedException(Level.WARNING, e);
		} finally {
			long elapsedTime = System.nanoTime() - startTime;
			statistics.onUpdateFinished(elapsedTime);
		}
	};

	/**
	 * <p>handleViewUpdatedException.</p>
	 *
	 * @param level  a {@link java.util.logging.Level} object.
	 * @param e a {@link java.lang.Exception} object.
	 */
	protected void handleViewUpdatedException(Level level, Exception e) {
		String exceptionMessage = MessageUtil.formMessage("activepivot-server", "EXC_UPDATE_VIEW", String.valueOf(this));
		logger.log(level, exceptionMessage, e);
		// Set the failure flag so that new streams are notified
		this.failure = e;
		// This loop iterates the live followers without taking the node lock.
		for (IDrillthroughStream drillthroughStream : this.followers) {
			drillthroughStream.publishFailure(new QuartetException(exceptionMessage, e));
		}
	}

	/**
	 * Verification of max row condition.
	 *
	 * @param rowCount current position in rows result
	 * @throws com.syvirel.fwk.query.QueryException if the maxRows limitation is reached.
	 */
	protected void verifySize(int rowCount) throws QueryException {
		// test max rows
		if (this.checkMaxRows) {
			if (this.maxRowsForViewUpdated != -1) {
				if (rowCount >= this.maxRowsForViewUpdated) {
					throw new DrillthroughMaxRowsException((IDrillthroughQuery) this.originalQuery, "activepivot-queries", "EXC_DRILLTHROUGH_MAX_REACHED", (this.maxRowsForViewUpdated - 1));
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void register(IDrillthroughStream stream) throws QuartetException {
		// Here we keep track of the streams which have already been notified this node state,
		// to avoid notifying them twice.
		if (firstNotifiedStreams == null || !firstNotifiedStreams.containsKey(stream)) {
			if (this.failure == null) {
				// Push the content of the current state to this stream
				Collection<DrillthroughRowDTO> rows = this.state.getRows();
				int nbRows = rows.size();
				// An empty state is sent with null rows and a count of 0, the same way convert
				// does.
				DrillthroughResultDTO resultDTO = new DrillthroughResultDTO(DrillthroughRowsState.convert(this.state.getHeaders()), nbRows == 0 ? null : new ArrayList<DrillthroughRowDTO>(rows),nbRows);
				stream.publishDrillthroughDTO(this.state.getEpoch(), resultDTO);
				if (firstNotifiedStreams == null) {
					// Use weak hash map so that we don't keep object reference into this object
					// (can survive longer than the streams)
					firstNotifiedStreams = new WeakHashMap<IDrillthroughStream, Object>();
				}
				firstNotifiedStreams.put(stream, Boolean.TRUE);
			} else {
				// Directly notify the failure
				stream.publishFailure(this.failure);
				// Only the first stream to register after a failure receives it.
				this.failure = null;
			}
		}
		super.register((IStream) stream);
	}

	/** {@inheritDoc} */
	protected synchronized void forceSynchronizeNode() throws QuartetException {
		long start = System.nanoTime();
		try {
			// This re-enters a lock the method already holds, since the method is synchronized.
			synchronized (this) {
				registerContinuousQuery(this.apIdentifer.getContinuouslyQueryable());
			}
			this.needSynchronization.set(false);
		} catch (QuartetException e) {
			String failure = MessageUtil.formMessage("activepivot-server", "EXC_SYNC_DRILLTHROUGH_NODE");
			logger.log(Level.WARNING, failure, e);
			// The node stays flagged as needing synchronization, so that it is retried later.
			// Followers are told of the failure and the exception is passed on to the caller.
			this.needSynchronization.set(true);			
			for (IDrillthroughStream stream : this.followers) {
				stream.publishFailure(new QuartetException(failure, e));
			}
			throw e;
		}
		finally {
			if(logger.isLoggable(Level.FINE)) {
				long duration = System.nanoTime() - start;
				double elapseInMSeconds = duration / 1000000d;
				logger.fine(String.valueOf(this) +  " synchronize took " + elapseInMSeconds + " ms (Locations=" + ((IDrillthroughQuery)this.originalQuery).getLocations()+")");
			}
		}
	}
	
	/**
	 * Register a new Continuous query.
	 * 
	 * @param pivot
	 * @throws QueryException 
	 */
	protected void registerContinuousQuery(IMultiVersionActivePivot pivot) throws QueryException {
		// Any previous continuous query is unregistered and its listeners are removed before the
		// new one is created. This way only one query feeds this node, and late events from the
		// old one fail the name check in viewUpdated.
		if (this.cQuery != null) {
			this.cQueryable.unregisterContinuousQuery(this.cQuery.getName());
			this.cQuery.removeAllListeners();
			this.cQuery = null;
			this.cQueryable = null;
		}
		LocationUtil.ConvertLocationsResult conversionResult = LocationUtil.convertLocations(pivot.getHead().getHierarchies() , ((IDrillthroughQuery)this.originalQuery).getLocations());
		Map<ILocation, List<IUnresolvedPath>> unresolvedLocations = conversionResult.getUnresolvedLocations();
		if( unresolvedLocations != null && !unresolvedLocations.isEmpty() ) {
			StringBuilder sb = new StringBuilder();
			for (ILocation loc : unresolvedLocations.keySet()) {
				sb.append(" ").append(loc.toString());
			}
			// The registration is refused when any location cannot be resolved against the current
			// hierarchies, and every unresolved location is listed in the message.
			throw new QuartetRuntimeException(pivot.getId(), " Unresolved locations " + sb.toString());
		}
		
		DrillthroughQuery convertedQuery = new DrillthroughQuery(
				conversionResult.getConvertedLocations(),
				((IDrillthroughQuery)this.originalQuery).getMeasures());
		convertedQuery.setIsFormatted(((IDrillthroughQuery)this.originalQuery).getIsFormatted());
		convertedQuery.setFirstResult(((IDrillthroughQuery)this.originalQuery).getFirstResult());
		convertedQuery.setMaxResults(((IDrillthroughQuery)this.originalQuery).getMaxResults());
		
		this.cQueryable = pivot;
		// The shared static counter gives every node's query a unique name across all instances.
		// viewUpdated relies on this name to recognise its own events.
		this.cQueryName = "DrillthroughStreamNode " + cQueryIndex.getAndIncrement();
		this.cQuery = pivot.registerContinuousQuery(this.cQueryName, convertedQuery, null, Collections.singleton(this));
	}
	
	/**
	 * Unregister a stream: clears the drillthrough state of the stream
	 * and forgets that it has been notified of this node state.
	 * 
	 * @param stream
	 *            The stream to be removed
	 */
	@Override
	protected synchronized void doUnregisterStream(IDrillthroughStream stream) {
		// The stream's own drillthrough state is cleared so that it is rebuilt from scratch if the
		// stream registers again.
		stream.getDrillthroughState().clear();
		if (this.firstNotifiedStreams != null) {
			this.firstNotifiedStreams.remove(stream);
		}
	}
	
	/**
	 * Override unregister node which clears the state
	 * in addition of the interface behavior.
	 * 
	 */
	@Override
	public synchronized boolean unregisterNode() {
		if (super.unregisterNode()) {
			// The node has been unregistered
			this.state.clear();
			firstNotifiedStreams = null;
			return true;
		}
		return false;
	}

	/**
	 * Return the node statistics.
	 * 
	 * @return The node statistics.
	 */
	public IStatistics getStatistics() {
		return this.statistics;
	}
	
	/**
	 * @return state associated to the current node
	 */
	public DrillthroughRowsState getState() {
		return this.state;
	}
	
	/** {@inheritDoc} */
	@Override
	public String getContinuousQueryName() {
		if (this.cQueryName == null) {
			// This placeholder text is returned until registerContinuousQuery has run.
			return "Continuous drillthrough query not registered";
		}
		return this.cQueryName;
	}
	
	
	/** {@inheritDoc} */
	@Override
	public String getQuery() {
		String mdxQuery = ((IDrillthroughQuery)this.originalQuery).getMdx();
		if (mdxQuery != null) {
			return mdxQuery;
		}
		// Falls back to the query's string form when it carries no MDX text.
		return String.valueOf(this.originalQuery);
	}
	
	/** {@inheritDoc} */
	public String[] getContextValues() {
		List<? extends IContextValue> contextValues = ((IDrillthroughQuery)this.originalQuery).getContextValues();
		String[] res = new String[contextValues.size()];
		int i = 0;
		for (IContextValue context : contextValues) {
			res[i++] = String.valueOf(context);
		}
		return res;
	}
	

}
