package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.context.impl.Branch;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.SubCubeProperties;
import com.syvirel.biz.pivot.dto.DrillthroughResultDTO;
import com.syvirel.biz.pivot.dto.IDrillthroughResultDTOState;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.IMDXDrillthroughQuery;
import com.syvirel.biz.pivot.query.impl.DrillthroughQuery;
import com.syvirel.biz.pivot.streaming.IDrillthroughStream;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.query.UnsupportedQueryException;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.impl.ADrillthroughExecutor;
import com.syvirel.pivot.mdx.utils.impl.ServicesUtil;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.IStreamPublisher;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Stream of drillthrough results for an MDX drillthrough query.
 */
public class MdxDrillthroughStream extends ADelegateStream<IMDXDrillthroughQuery, IDrillthroughQuery> {

	/** serialVersionUID */
	private static final long serialVersionUID = 477918646253390167L;

	protected DrillthroughStreamRegister drillthroughStreamRegister;

	/** {@inheritDoc} */
	@Override
	protected String getUnderlyingStreamPluginKey() {
		return "DRILLTHROUGH";
	}

	/**
	 * Constructor
	 *
	 * @param query                   the query
	 * @param streamProperties        the stream properties
	 * @param publisher               the publisher
	 */
	public MdxDrillthroughStream(IMDXDrillthroughQuery query, IStreamProperties streamProperties, IStreamPublisher publisher) {
		super(query, streamProperties, publisher);
	}

	public void setDrillthroughStreamRegister(DrillthroughStreamRegister drillthroughStreamRegister) {
		this.drillthroughStreamRegister = drillthroughStreamRegister;
	}

	@Override
	protected IDrillthroughQuery convertQuery(IMDXDrillthroughQuery queryToConvert) throws QuartetException {
		String mdxQuery = queryToConvert != null ? queryToConvert.getContent() : null;

		// A null query, or one with null or empty MDX content, gives a null query instead of an
		// error; getCurrentView then returns null.
		if(queryToConvert == null || mdxQuery == null || mdxQuery.isEmpty()) {
			return null;
		}

		// This executor does not compute rows. Running it only records the parameters parsed from
		// the MDX, which are read back below.
		MdxDrillthroughStreamExecutor executor = new MdxDrillthroughStreamExecutor(Registry.create(ICatalog.class, "catalog", activePivotManager.getActivePivots()), mdxQuery, properties);

		IMultiVersionActivePivot mvPivot = null;
		IContextSnapshot oldSnapshot = null;
		try {
			mvPivot = executor.parseAndGetPivot();
			// The query's context values are applied to the pivot before execution, and the old
			// snapshot is restored in the finally block.
			oldSnapshot = ServicesUtil.applyContextValues(mvPivot, queryToConvert.getContextValues(),true);
			executor.execute();

			// Outside real time, the query is pinned to the version the executor read. In real
			// time, no epoch is set and the branch is used instead.
			IAsOfEpoch newAsOf =  executor.isRealTime ? null : ServicesUtil.createCompatibleAsOfEpoch(mvPivot, executor.pivotVersion);
			IBranch branch = executor.isRealTime ? new Branch(executor.branch) : null;
			List<? extends IContextValue> newContextValues = ServicesUtil.adaptContextValues(queryToConvert.getContextValues(), newAsOf);
			// branch is non-null only in real time, where newAsOf is always null, so this check
			// mainly guards the branch case.
			if(branch != null && newAsOf == null) {
				newContextValues = ServicesUtil.adaptContextValues(newContextValues, branch);
			}
			IDrillthroughProperties drillthroughProperties = executor.drillthroughProperties;
			if(drillthroughProperties != null) {
				newContextValues = ServicesUtil.adaptContextValues(newContextValues, drillthroughProperties, true);
			}
			ISubCubeProperties subCube = executor.subCube;
			// With no fully expanded location, the sub-cube is replaced so that every location is
			// retrieved, and the executor's own sub-cube is ignored.
			if(executor.location == null) {
				// No completely expanded filtered location: retrieve all the locations
				subCube = new SubCubeProperties(false);
			}
			if (subCube != null) {
				newContextValues = ServicesUtil.adaptContextValues(newContextValues, subCube, true);
			}
			return createDrillthroughQuery(mdxQuery,mvPivot.getId(),
				executor.location,
				executor.measures,
				newContextValues,
				executor.isFormatted,
				executor.firstRow,
				executor.maxRowCount);
		} catch (MdxException e) {
			// Line separators are replaced so the query text stays on one line in the message.
			String queryString = ((IMDXDrillthroughQuery)this.query).toString().replace(System.lineSeparator(), " ");
			throw new QuartetException(queryString, e);
		} finally {
			// The context is only restored if the pivot was resolved; if parsing fails, nothing
			// was applied, so there is nothing to undo.
			if (mvPivot != null) {
				ServicesUtil.replaceContextValues(mvPivot, oldSnapshot);
			}
		}
	}

	/**
	 * Gets the drillthrough query if a location is provided. Otherwise, creates an empty drillthrough query. Can be overridden to return another query in the case
	 * no location is provided.
	 * @param mdxQuery the MDX query
	 * @param pivotId id of the queried pivot
	 * @param location the location filtered according to the filter
	 * @param measures measures to be aggregated
	 * @param contextValues list of context values used to execute the query
	 * @param isFormatted
	 * @param firstRow the first row to retrieve in the drillthrough results
	 * @param maxRowCount the maximum number of rows to retrieve
	 */
	protected IDrillthroughQuery createDrillthroughQuery(
		String mdxQuery,
		String pivotId,
		ILocation location,
		Collection<String> measures, List<? extends IContextValue> contextValues,
		boolean isFormatted,
		int firstRow,
		int maxRowCount) {

		// A null location gives a query with no locations, first row 0 and no row limit (-1), so a
		// result can still be sent with an empty list of rows.
		boolean createEmptyQuery = location == null;
		DrillthroughQuery query = null;
		if (createEmptyQuery) {
			// create an empty drillthrough query to be able to return a DrillthroughUpdateEvent with an empty list of rows
			query = new DrillthroughQuery(
				mdxQuery,
				pivotId,
				Collections.emptyList(),
				measures,
				contextValues, false, 0, -1);
		} else {
			// creates the drillthrough according to the stream parameters
			query = new DrillthroughQuery(
				mdxQuery,
				pivotId,
				Collections.singleton(location),
				measures,
				contextValues, isFormatted, firstRow, maxRowCount);
		}
		return query;
	}

	/**
	 * Gets the initial state for the stream if its status is {@link IAgent.State#PAUSED}.
	 * Forwards the call to the underlying stream if its status is {@link IAgent.State#STARTED}, and fails otherwise.
	 * @throws AgentException
	 *
	 */
	@Override
	public List<IStreamEvent> getCurrentView() throws AgentException {
		// Only PAUSED and STARTED are accepted. A started stream delegates to the underlying
		// stream, and a paused one builds its view from the MDX itself.
		if(this.getStatus() != IAgent.State.PAUSED && this.getStatus() != IAgent.State.STARTED) {
			throw new AgentException("activepivot-server", "EXC_UNEXP_STATE", this.getStatus());
		} else if(this.getStatus() ==  IAgent.State.STARTED) {
			return super.getCurrentView();
		}
		IContextSnapshot oldSnapshot = null;
		IMultiVersionActivePivot mvPivot = null;
		try {
			IDrillthroughQuery newQuery = this.convertQuery((IMDXDrillthroughQuery)this.query);
			if(newQuery != null) {
				// The pivot is looked up by the id of the converted query, and that query's
				// context values are applied while the view is computed.
				mvPivot = activePivotManager.getActivePivots().get(newQuery.getPivotId());
				oldSnapshot = ServicesUtil.applyContextValues(mvPivot, newQuery.getContextValues(),true);
				IDrillthroughResultDTOState underlyingState = ((IDrillthroughStream)this.underlyingStream).getDrillthroughState();

				DrillthroughResultDTO resultDTO = DrillthroughStream.computeCurrentView(mvPivot, newQuery, underlyingState, drillthroughStreamRegister, true);
				// The event takes the epoch of the underlying stream's state, so it matches the
				// updates that stream will send after it.
				return Collections.<IStreamEvent> singletonList(new DrillthroughEvent(this.getId(),this.nextId(),underlyingState.getEpoch(),this.queryId,resultDTO));
			} else {
				return null;
			}
		} catch (QuartetException e) {

			String queryString = ((IMDXDrillthroughQuery)this.query).toString().replace(System.lineSeparator(), " ");
			String exceptionMessage = MessageUtil.formMessage("activepivot-server", "EXC_GETCURRVIEW", String.valueOf(this), queryString);
			this.getLogger().log(Level.SEVERE, exceptionMessage, e);
			// A failure is logged and returned as a failure event instead of being thrown to the
			// caller.
			return Collections.<IStreamEvent>singletonList(convertExceptionInFailureEvent(this.getStreamId(),new QuartetException(exceptionMessage,e)));
		} finally {
			if(mvPivot!=null) {
				ServicesUtil.replaceContextValues(mvPivot, oldSnapshot);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.impl.AStream#getType()
	 */
	@Override
	public String getType() {
		return "MDX_DRILLTHROUGH";
	}

	/**
	 * Drillthrough executor that records the parameters of the parsed MDX query instead of computing its result.
	 */
	public static class MdxDrillthroughStreamExecutor extends ADrillthroughExecutor<IDrillthroughQuery> {

		/**
		 * These defaults (real time, first row 0, no row limit) stay in place until doExecute or
		 * createEmptyResult runs.
		 */
		protected boolean isRealTime = true;
		protected ISubCubeProperties subCube;
		protected ILocation location;
		protected int firstRow = 0;
		protected int maxRowCount = -1;
		protected Collection<String> measures;
		protected boolean isFormatted;
		protected IActivePivotVersion pivotVersion;
		protected IDrillthroughProperties drillthroughProperties;
		protected String branch;

		public MdxDrillthroughStreamExecutor(ICatalog catalog, String mdx, Properties properties) {
			super(catalog, mdx, properties);
		}

		/** {@inheritDoc} */
		@Override
		protected IDrillthroughQuery doExecute(IActivePivotVersion pivot,
						       ILocation location,
						       int firstRow,
						       int maxRows,
						       Collection<String> measures,
						       boolean formatted,
						       ISubCubeProperties subCube,
						       boolean isRealTime,
						       List<IDrillthroughHeader> visibleDrillthroughHeaders,
						       IDrillthroughProperties drillthroughProperties) throws UnsupportedQueryException, QueryException {
			// The parameters are recorded on every path, and drillthrough properties only on this
			// path, so they stay null when the empty result is used.
			this.setParameters(pivot, location, firstRow, maxRows, measures, formatted, subCube, isRealTime);
			this.drillthroughProperties = drillthroughProperties;
			// The query returned here is not used by convertQuery, which reads the recorded fields
			// instead.
			return Registry.create(IDrillthroughQuery.class, Collections.singletonList(location), firstRow, maxRows, measures, formatted);
		}

		/** {@inheritDoc} */
		@Override
		protected IDrillthroughQuery createEmptyResult(IActivePivotVersion pivot,
							       ILocation location,
							       int firstRow,
							       int maxRows,
							       Collection<String> measures,
							       boolean formatted,
							       ISubCubeProperties subCube,
							       boolean isRealTime) throws UnsupportedQueryException, QueryException {
			this.setParameters(pivot, location, firstRow, maxRows, measures, formatted, subCube, isRealTime);
			return super.createEmptyResult(pivot, location, firstRow, maxRows, measures, formatted, subCube, isRealTime);
		}

		/** {@inheritDoc} */
		@Override
		protected IDrillthroughQuery createResult(List<IDrillthroughHeader> drillthroughHeaders, List<IDrillthroughRow> drillthroughResult) {
			// does nothing => doExecute and createEmptyResult have been implemented to return the parameters needed to execute/instantiate the real drillthrough query
			return null;
		}

		/**
		 * Sets parameters.
		 * @param pivot
		 * @param location
		 * @param firstRow
		 * @param maxRows
		 * @param measures
		 * @param formatted
		 * @param subCube
		 * @param isRealTime
		 */
		protected void setParameters(IActivePivotVersion pivot,
					ILocation location,
					int firstRow,
					int maxRows,
					Collection<String> measures,
					boolean formatted,
					ISubCubeProperties subCube,
					boolean isRealTime) {
			pivotVersion = pivot;
			this.isRealTime = isRealTime;
			this.subCube = subCube;
			this.location = location;
			this.firstRow = firstRow;
			this.maxRowCount = maxRows;
			this.measures = measures;
			isFormatted = formatted;
			// The branch is taken from the version being read, so pivot must not be null here.
			branch =pivot.getEpoch().getBranch();
		}
	}

	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.IStream#getContinuousQueryName()
	 */
	public String getContinuousQueryName() {
		return ((DrillthroughStream)this.underlyingStream).getContinuousQueryName();
	}
}
