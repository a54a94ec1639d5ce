/*
 * Shares one continuous MDX query among several streams. The query is registered once against the
 * cube, and each result is fanned out to the streams that follow it. forceSynchronizeNode builds
 * an MdxRegistration whose callbacks (onCellSet, onCells, onFailure) update the node's shared
 * CellSetState under the node lock. The node then publishes either a full cell set or a list of
 * changed cells to the streams, outside the lock. A stream joining after the first result is
 * brought up to date in register from that shared state; one joining before it is queued until
 * onCellSet delivers. A recorded failure is replayed to streams that join later.
 */
package com.syvirel.biz.pivot.streaming.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.dto.CellDTO;
import com.syvirel.biz.pivot.dto.CellSetDTO;
import com.syvirel.biz.pivot.impl.Catalog;
import com.syvirel.biz.pivot.query.IMDXQuery;
import com.syvirel.biz.pivot.streaming.IMdxStream;
import com.syvirel.biz.pivot.streaming.IMdxStreamIdentifier;
import com.syvirel.biz.pivot.streaming.IMdxStreamNode;
import com.syvirel.biz.pivot.streaming.IMdxStreamRegister;
import com.syvirel.biz.pivot.webservices.impl.CellSetDTOState;
import com.syvirel.biz.pivot.webservices.impl.CellSetState;
import com.syvirel.biz.pivot.webservices.impl.CellsFollower;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.realtime.impl.MdxRegistration;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.tech.streaming.IStream;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.sharing.impl.AStreamNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * 
 * Implementation of {@link IMdxStreamNode}
 * 
 */
public class MdxStreamNode
        extends
        AStreamNode<IMdxStream, IMDXQuery>
        implements IMdxStreamNode, MdxRegistration.IRTCallback {

	private static final long serialVersionUID = -8914069804109086120L;

	/**
	 * The unique identifier of this stream node
	 */
	protected final IMdxStreamIdentifier mdxIdentifier;

	/** The registration to the cube */
	protected MdxRegistration registration;

	/** The stream register of this node */
	protected final IMdxStreamRegister mdxStreamNodeRegister;

	/**
	 * Used to receive first result, all next will be diffs Will be null as soon
	 * as initial result is received from onCellSet().
	 */
	protected List<IMdxStream> needInitalResult = null;

	/**
	 * Only created and read through getOrCreateCellsState; the result paths in this class work on
	 * cellSetState instead.
	 */
	@Deprecated
	protected CellSetDTOState cellsState;

	/**
	 * Stays null until onCellSet or onCells creates it through getOrCreateCellSetState; register
	 * relies on that null to tell that no result has arrived yet.
	 */
	protected CellSetState cellSetState;

	protected static final AtomicInteger cQueryIndex = new AtomicInteger();

	/**
	 * The MDX query statistics
	 */
	protected final StreamNodeStatistics statistics = new StreamNodeStatistics();


	/** The exception which occurred during registration */
	protected volatile Throwable failure = null;

	/** Previous result size (total number of cells received) */
	protected volatile int previousNumberOfCells = -1;

	/** Previous axes used by the stream */
	protected volatile List<IMdxCellSetAxis> previousAxes = null;

	/** Previous default members list */
	protected volatile List<IMdxMember> previousDefaultMembers = null;

	/**
	 * ctor
	 * 
	 * @param mdxStreamRegister
	 *            the stream register
	 * @param identifier
	 *            the identifier of this stream node
	 * @param mdxStream
	 *            the first linked stream to this node
	 */
	public MdxStreamNode(IMdxStreamRegister mdxStreamRegister, IMdxStreamIdentifier identifier, IMdxStream mdxStream) {
		super(identifier, mdxStream.getQuery());
		if (mdxStreamRegister == null) {
			throw new RuntimeException("mdxRegister should not be null.");
		}
		if (identifier == null) {
			throw new RuntimeException("identifier should not be null.");
		}
		if (mdxStream.getQuery() == null) {
			throw new RuntimeException("mdxQuery should not be null.");
		}

		this.mdxStreamNodeRegister = mdxStreamRegister;
		this.mdxIdentifier = identifier;
	}


	// ****** ISTREAMNODE METHODS ****** //

	@Override
	public IMdxStreamIdentifier getIdentifier() {
		return mdxIdentifier;
	}

	@Override
	public void register(IMdxStream mdxStream) throws QuartetException {
		// Runs before the failure check, so the check sees the outcome of any synchronization done
		// here.
		this.synchronizeNodeIfNecessary();

		if (null == this.failure) {

			CellSetDTO cellSetDTO = null;
			List<CellDTO> cells = null;
			IEpoch epoch = null;
			// The shared state is read under the node lock, which the result callbacks also hold
			// while updating it; publishing to the stream happens only after the lock is released.
			synchronized (this) {
				if (this.cellSetState != null) {

					// Requires the stream to be an MdxStream; its own CellSetState holds what that
					// stream already has, and it is compared against the node's state below.
					CellSetState streamCellSetState = ((MdxStream) mdxStream).getCellSetState();
					CellsFollower streamCellsFollower = streamCellSetState.getCellsFollower();

					String streamCubeName = streamCellSetState.getCubeName();
					String nodeCubeName = this.cellSetState.getCubeName();
					// Null-safe comparisons: two null cube names, member lists or property arrays
					// count as equal.
					boolean areSameCube = streamCubeName == null ? nodeCubeName == null : streamCubeName.equals(nodeCubeName);
					List<IMdxMember> streamDefaultMembers = streamCellSetState.getDefaultMembers();
					List<IMdxMember> nodeDefaultMembers = this.cellSetState.getDefaultMembers();
					boolean areDefaultMembersEqual = streamDefaultMembers == null ? nodeDefaultMembers == null : streamDefaultMembers
							.equals(nodeDefaultMembers);

					IMdxCellProperty[] nodeCellProps = this.cellSetState.getCellProperties();
					IMdxCellProperty[] streamCellProps = streamCellSetState.getCellProperties();
					boolean areCellPropertiesEqual = streamCellProps == null ? nodeCellProps == null : Arrays.equals(streamCellProps, nodeCellProps);

					// Let's try detecting the differences.
					// At this stage, unfortunately we don't have any information on which are the main differences.
					// So "gross" detection.
					// the question is to send cells or a cellset?
					if (areSameCube && areDefaultMembersEqual && areCellPropertiesEqual && MdxCellSet.areAxesEqual(streamCellSetState.getAxes(), this.cellSetState.getAxes())) {
						// Same cube, default members, cell properties and axes: the stream's
						// follower produces a cell list from the node's state instead of sending a
						// whole cell set.
						cells = streamCellsFollower.integrateNewResultForNewState(this.cellSetState, false);
					} else {
						// Any structural difference makes the stream get a full cell set; the last
						// argument is true unless the query asks for cells only.
						cellSetDTO = MdxStreamHelper.upgradeState(streamCellSetState, this.cellSetState, !((IMDXQuery) mdxStream.getQuery()).getCellsOnly());
					}
					// The update is stamped with the node's epoch, not the stream's.
					epoch = cellSetState.getEpoch();
				} else {
					// No result yet: the stream is queued, and onCellSet adds the queue to the
					// recipients of the first result and then drops it.
					if (this.needInitalResult == null) {
						this.needInitalResult = new ArrayList<IMdxStream>();
					}
					this.needInitalResult.add(mdxStream);
				}
			}
			if (cellSetDTO != null) {
				mdxStream.publishCellSetDTO(epoch, mdxIdentifier, cellSetDTO);
			} else if (cells != null && !cells.isEmpty()) {
				final List<String> cellProps = MdxStreamHelper.cellPropertiesAsString(this.cellSetState.getCellProperties());
				mdxStream.viewUpdated(epoch, mdxIdentifier, cells, cellProps);
			}
		} else {
			// The stored registration failure is wrapped and sent to the new stream instead of any
			// result.
			mdxStream.publishFailure(new QuartetException("Failed to register mdx stream " + mdxStream.getId(), this.failure));
		}
		// Reached on every path, including the failure path.
		super.register(mdxStream);
	}

	public String getType() {
		return "MDX";
	}

	/**
	 * Precondition: no registration may exist, otherwise IllegalStateException; onFailure and
	 * unregisterNode clear it first.
	 */
	protected void forceSynchronizeNode() throws QuartetException {

		if (this.registration != null) {
			throw new IllegalStateException();
		}

		final long start = System.nanoTime();

		try {

			final IMultiVersionActivePivot pivot = mdxIdentifier.getContinuouslyQueryable();

			final IContext context = pivot.getContext();

			synchronized (this) {
				// The identifier's context snapshot is applied for the registration and always
				// restored in the finally below, whether start succeeds or throws.
				final IContextSnapshot snap = ContextUtils.ensureContext(context, this.mdxIdentifier.getContextSnapshot());

				try {
					// If succeed, remove any previous exception
					this.failure = null;
					// Cleared before start so that a successful start leaves the node marked
					// synchronized and failure-free; the catch sets both back.
					this.needSynchronization.set(false);
					this.registration = this.createRegistration();
					this.registration.start();
				} catch (Exception e) {
					// A registration created but failing in start is cancelled and dropped, so the
					// next attempt does not hit the IllegalStateException above.
					if (null != this.registration) {
						this.registration.cancel();
						this.registration = null;
					}
					this.needSynchronization.set(true);
					this.failure = e;
					logger.log(Level.WARNING, "Exception when registering the MDX query", e);
				} finally {
					ContextUtils.restoreContext(context, snap);
				}
			}
		}
		finally {
			if (logger.isLoggable(Level.FINE)) {
				final long duration = System.nanoTime() - start;
				// Nanoseconds to milliseconds, e.g. 2,500,000 ns gives 2.5 ms.
				final double elapseInMSeconds = ((double) duration) / 1000000;
	
				logger.fine(this + " synchronize took " + elapseInMSeconds + " ms (Query=" + this.originalQuery + ")");
			}
		}
	}

	protected MdxRegistration createRegistration() {
		IMultiVersionActivePivot pivot = mdxIdentifier.getContinuouslyQueryable();
		// The catalog exposes only this node's pivot.
		Catalog catalog = new Catalog("tmp", Collections.singletonMap(pivot.getId(), pivot));
		// The limit comes from a system property, default 10; a non-numeric value makes parseInt
		// throw NumberFormatException.
		int numAttempts = Integer.parseInt(System.getProperty("qfs.streaming.MDX.attemptLimit", Integer.toString(10)));
		numAttempts = numAttempts == 0 ? 1 : numAttempts;  // Protect against illegal value
		IStreamProperties.InitialPublicationMode mode = getInitialPublicationMode();
		// The two counts passed always add up to numAttempts: with 10, ASYNC passes 0 and 10, SYNC
		// 1 and 9, FULL_SYNC 10 and 0.
		switch (mode) {
		case ASYNC:
			return new MdxRegistration((ICatalog) catalog, mdxIdentifier.getQuery().getContent(), this, 0, numAttempts);
		case SYNC:
			return new MdxRegistration((ICatalog) catalog, mdxIdentifier.getQuery().getContent(), this, 1, numAttempts - 1);
		case FULL_SYNC:
			return new MdxRegistration((ICatalog) catalog, mdxIdentifier.getQuery().getContent(), this, numAttempts, 0);
		default:
			throw new IllegalStateException("Unknown mode: " + mode);
		}
	}

	/**
	 * Picks the mode with the highest ordinal among pending and current streams, so one stream
	 * asking for a stronger mode sets it for the whole node; returns null when there are no
	 * streams.
	 */
	protected IStreamProperties.InitialPublicationMode getInitialPublicationMode() {
		List<IMdxStream> streams = new ArrayList<IMdxStream>(this.aboutToFollow);
		streams.addAll(this.followers);
		int maxOrd = -1;
		IStreamProperties.InitialPublicationMode maxMode = null;
		for (IMdxStream stream : streams) {
			IStreamProperties.InitialPublicationMode mode = stream.getStreamProperties().getInitialPublicationMode();
			if (mode.ordinal() > maxOrd) {
				maxOrd = mode.ordinal();
				maxMode = mode;
			}
		}
		return maxMode;
	}

	protected CellSetDTOState getOrCreateCellsState() {
		if (this.cellsState == null) {
			return (this.cellsState = new CellSetDTOState(Epoch.INITIAL_EPOCH));
		}
		return this.cellsState;
	}
	
	protected CellSetState getOrCreateCellSetState() {
		if (this.cellSetState == null) {
			cellSetState = new CellSetState(Epoch.INITIAL_EPOCH);
		}
		return cellSetState;
	}

	@Override
	protected void doUnregisterStream(IMdxStream mdxStream) {
		// Brings the leaving stream's own state up to date from the node's state, if a result has
		// been received.
		if (this.cellSetState != null) {
			((MdxStream) mdxStream).getCellSetState().updateFromAnotherState(this.cellSetState);
		}
	}

	@Override
	public synchronized boolean unregisterNode() {
		boolean isUnregistered = super.unregisterNode();
		if (null != this.registration) {
			this.registration.cancel();
			this.registration = null;
		}
		return isUnregistered;
	}


	// ****** STATISTICS ****** //

	public IStatistics getStatistics() {
		return this.statistics;
	}


	// ****** CALLBACKS ****** //

	public void onFailure(IEpoch epoch, MdxException e) {
		// Cancelling and clearing the registration lets a later forceSynchronizeNode create a new
		// one.
		if (null != this.registration) {
			this.registration.cancel();
			this.registration = null;
		}

		// Ids of current and pending streams are gathered into a set for the warning only.
		Collection<String> impactedStreams = new HashSet<String>();
		for (IStream<?> stream : this.followers) {
			impactedStreams.add(stream.getId());
		}
		// Failure occurred during registration: some streams waiting for initialization
		// may be presented as failed, but that should not be a problem.
		for (IStream<?> stream : this.aboutToFollow) {
			impactedStreams.add(stream.getId());
		}

		logger.log(Level.WARNING, "Internal query failure. Impacted stream(s): " + impactedStreams.toString(), e);

		// Marks the node for resynchronization; failure is kept so that later register calls hand
		// it to joining streams.
		this.needSynchronization.set(true);

		this.beforeUpdatingStreams();
		this.failure = e;

		String exceptionMessage = "Failure while resynchronizing MdxStreamNode " + this.getNodeIdentifier();

		// Only current followers are sent the failure here.
		for (IMdxStream mdxStream : this.followers) {
			mdxStream.publishFailure(new QuartetException(exceptionMessage, e));
		}
	}

	public void onCellSet(MdxCellSet cellSet) {
		// Prepare the updated state and notify the streams
		boolean cellSetEvent;
		CellSetDTO cellSetDTO;
		List<CellDTO> cells;
		Set<IMdxStream> streamsToUpdate;
		synchronized (this) {
			// previousNumberOfCells starts at -1, so a first empty result is still published; only
			// repeated empty results (0 then 0) are skipped.
			if (previousNumberOfCells == 0 && cellSet.getCellCount() == 0) {
				// Nothing to do if result size is still 0
				return;
			}
			previousNumberOfCells = cellSet.getCellCount();
			// The slicer axis, when present, is put first so the list matches what previousAxes
			// was built from.
			final List<IMdxCellSetAxis> newAxes = new LinkedList<IMdxCellSetAxis>();
			if (cellSet.getSlicerAxis() != null) {
				newAxes.add(cellSet.getSlicerAxis());
			}
			newAxes.addAll(cellSet.getAxes());
			final List<IMdxMember> newDefaultMembers = MdxStreamHelper.removeAllMembers(cellSet.getDefaultMembers());
			// A full cell set is sent when the axes change, no state exists yet, the state has no
			// default members, or the default members changed; while cellSetState is still null
			// the earlier checks end the test before previousDefaultMembers is read.
			if (!MdxCellSet.areAxesEqual(previousAxes, newAxes) || cellSetState == null || cellSetState.getDefaultMembers() == null || !previousDefaultMembers.equals(newDefaultMembers)) {
				cellSetEvent = true;
				cellSetDTO = MdxStreamHelper.convertToCellSetDTOAndUpdate(cellSet, false, getOrCreateCellSetState());
				cells = null;
			} else {
				cellSetEvent = false;
				cellSetDTO = null;
				cells = MdxStreamHelper.convertToCellsDTOAndUpdate(cellSet, cellSetState);
			}
			previousDefaultMembers = newDefaultMembers;
			previousAxes = newAxes;
			// A copy taken under the lock, so publishing after the lock is released uses a stable
			// set of recipients.
			streamsToUpdate = new HashSet<IMdxStream>(followers);
			// Queued streams get this result once; the queue is then dropped, and since
			// cellSetState now exists, later register calls take the catch-up path instead.
			if (this.needInitalResult != null) {
				streamsToUpdate.addAll(this.needInitalResult);
				this.needInitalResult.clear();
				this.needInitalResult = null;
			}
		}
		beforeUpdatingStreams();
		// Send the previously calculated update
		if (cellSetEvent) {
			for (final IMdxStream s : streamsToUpdate) {
				s.publishCellSetDTO(cellSet.getEpoch(), this.mdxIdentifier, cellSetDTO);
			}
		} else {
			// An update with no changed cells is not published.
			if (!cells.isEmpty()) {
				final List<String> cellProps = MdxStreamHelper.cellPropertiesAsString(cellSetState.getCellProperties());
				for (final IMdxStream s : streamsToUpdate) {
					s.viewUpdated(cellSet.getEpoch(), this.mdxIdentifier, cells, cellProps);
				}
			}
		}
	}

	/**
	 * Incremental update: changed cells are merged into the shared state, creating it if needed,
	 * and sent to current followers only.
	 */
	public void onCells(IEpoch epoch, CellPlanResult.ICellPlanResultIterator cellUpdated) {
		// Prepare the updated state and notify the streams
		List<CellDTO> cells;
		List<IMdxStream> streamsToUpdate;
		synchronized (this) {
			cells = MdxStreamHelper.convertToCellsDTOAndUpdate(epoch, cellUpdated, getOrCreateCellSetState());
			// Returns before any publishing when no cell changed.
			if (cells.isEmpty()) {
				// Nothing to do if there are no changes
				return;
			}
			streamsToUpdate = new ArrayList<IMdxStream>(followers);
		}
		beforeUpdatingStreams();
		// Send the previously calculated update
		final List<String> cellProps = MdxStreamHelper.cellPropertiesAsString(cellSetState.getCellProperties());
		for (final IMdxStream s : streamsToUpdate) {
			s.viewUpdated(epoch, this.mdxIdentifier, cells, cellProps);
		}
	}
	
	/**
	 * Update and restart callbacks from the registration feed the node's statistics.
	 */
	public void beforeUpdate() {
		this.statistics.startUpdate();
	}

	public void afterUpdate() {
		this.statistics.endUpdate();
	}

	public void atRestart() {
		this.statistics.onRestart();
		// The message is logged only at FINE level.
		String msg = MessageUtil.formMessage("activepivot-server", "EXC_REEXECUTE_MDX_QUERY", new Object[] { mdxIdentifier.toString() });

		logger.fine(msg);
	}

	/**
	 * Hook called before the streams are notified, does nothing by default.
	 */
	protected void beforeUpdatingStreams() {
		// do nothing
	}

	// ****** MISCELLANEOUS ****** //

	/**
	 * Returns the mdx query covered by this stream node.
	 */
	public String getQuery() {
		// Returns the same text as getMdx.
		return ((IMDXQuery) this.originalQuery).getContent();
	}

	@Override
	public String getContinuousQueryName() {
		// A placeholder text is returned while no cube registration exists.
		if (registration == null) {
			return "Continuous mdx query not registered";
		}
		return registration.getContinuousQueryName();
	}

	public String[] getContextValues() {
		List<? extends IContextValue> contextValues = ((IMDXQuery) this.originalQuery).getContextValues();
		String[] res = new String[contextValues.size()];
		int i = 0;
		for (IContextValue context : contextValues) {
			// Each context value becomes its String.valueOf form, kept in the query's order.
			res[i++] = String.valueOf(context);
		}
		return res;
	}

	@Override
	public String getMdx() {
		return ((IMDXQuery) this.originalQuery).getContent();
	}

}
