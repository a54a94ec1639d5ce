package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughProperties;
import com.syvirel.biz.pivot.dto.DrillthroughResultDTO;
import com.syvirel.biz.pivot.dto.DrillthroughRowDTO;
import com.syvirel.biz.pivot.dto.IDrillthroughResultDTOState;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.DrillthroughMaxRowsException;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.syvirel.biz.pivot.query.impl.DrillthroughQuery;
import com.syvirel.biz.pivot.query.missing.IUnresolvedPath;
import com.syvirel.biz.pivot.streaming.IDrillthroughStream;
import com.syvirel.biz.pivot.streaming.IDrillthroughStreamNode;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.tech.streaming.sharing.impl.AStreamRegister;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Manager of {@link IDrillthroughStream} & {@link IDrillthroughStreamNode}.
 *
 */
public class DrillthroughStreamRegister extends AStreamRegister<IDrillthroughStreamNode, IDrillthroughStream, IDrillthroughQuery> {

	/** serialVersionUID */
	private static final long serialVersionUID = 7565895239852557918L;

	/**
	 * <p>Getter for the field <code>type</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getType() {
		return "DRILLTHROUGH";
	}
		
	/**
	 * <p>computeFormattedRows.</p>
	 *
	 * @param pivot the cube version the query is executed on
	 * @param headers the drillthrough headers
	 * @param originalQuery a {@link com.syvirel.biz.pivot.query.IDrillthroughQuery} object.
	 * @return the result of query as a list of drillthrough rows
	 * @throws QuartetException thrown if the query execution fails
	 */
	public List<IDrillthroughRow> computeFormattedRows(IActivePivotVersion pivot, List<IDrillthroughHeader> headers, IDrillthroughQuery originalQuery) throws QuartetException {
		// The formatted rows are computed through ActivePivotSyncUtils against the given pivot
		// version. The headers argument is not used here.
		return ActivePivotSyncUtils.activePivotSyncExec(pivot, new ComputeFormattedRowsAction(originalQuery, this), null);
	}

	/** {@inheritDoc} */
	public DrillthroughResultDTO convert(List<IDrillthroughRow> preFormatRows, boolean peek, List<IDrillthroughHeader> headers, IDrillthroughResultDTOState state) {
		List<DrillthroughRowDTO> dtRows = new ArrayList<DrillthroughRowDTO>();
		if (null != preFormatRows) {
			int projCtr = 0;
			for (IDrillthroughRow addedRow : preFormatRows) {
				DrillthroughRowDTO addedDTO;
				// When not peeking and a state is given, the rows are stored in the state with new
				// ordinals. Otherwise they are only normalized and numbered 0, 1, 2 and so on in
				// input order, and nothing is stored.
				if (!peek && state != null) {
					addedDTO = state.addRow(addedRow, state.getAndIncrementMaxOrdinal());
				} else {
					// Without a state the row is sent as it is, otherwise it is normalized by the state.
					IDrillthroughRow resultTuple = state == null ? addedRow : state.normalize(addedRow);
					// A row that normalizes to null is sent with null content.
					addedDTO = new DrillthroughRowDTO(projCtr, resultTuple == null ? null : resultTuple.getContent());
				}
				dtRows.add(addedDTO);
				projCtr++;
			}
		}
		int totalRowCount = dtRows.size();
		// An empty result is returned with null rows and a count of 0.
		return new DrillthroughResultDTO(DrillthroughRowsState.convert(headers), totalRowCount == 0 ? null : dtRows, totalRowCount);
	}
	
	/**
	 * <p>checkDrillThroughMaxRows.</p>
	 *
	 * @param activePivotSession a {@link com.syvirel.biz.pivot.IActivePivotSession} object.
	 * @param result a {@link java.util.List} object.
	 * @param query a {@link com.syvirel.biz.pivot.query.IDrillthroughQuery} object.
	 * @throws com.syvirel.biz.pivot.query.DrillthroughMaxRowsException if any.
	 */
	protected void checkDrillThroughMaxRows(IActivePivotSession activePivotSession, List<IDrillthroughRow> result, IDrillthroughQuery query) throws DrillthroughMaxRowsException {
		// test if result is not null
		if ((result == null) || (result.isEmpty() == true)) {
			return;
		}
		
		IContext context = activePivotSession.getActivePivot().getContext();

		IDrillthroughProperties props = context.get(IDrillthroughProperties.class);
		// test the result size with the global maxRows property (-1 disables the limit)
		int globalMaxRows = DrillthroughProperties.getMaxRowsWithDefault(props);
		if (globalMaxRows != -1) {
			// The limit here is inclusive: a limit of 1000 accepts exactly 1000 rows. This agrees
			// with the N + 1 threshold used in DrillthroughStreamNode. A limit of -1 disables the
			// check.
			if (result.size() > globalMaxRows) {
				throw new DrillthroughMaxRowsException(query, "activepivot-queries", "EXC_DRILLTHROUGH_MAX_REACHED", globalMaxRows);
			}
		}

	}

	/** Action computing the drillthrough rows of a query. */
	private static class ComputeFormattedRowsAction extends ActivePivotSyncUtils.AAction<List<IDrillthroughRow>, Void> {

		/** Original query to execute */
		protected final IDrillthroughQuery query;
		
		/** Parent drillthrough register */
		protected transient DrillthroughStreamRegister register;

		/**
		 * Constructor.
		 *
		 * @param query a {@link com.syvirel.biz.pivot.query.IDrillthroughQuery} object.
		 * @param register a {@link com.syvirel.biz.pivot.streaming.impl.DrillthroughStreamRegister} object.
		 */
		private ComputeFormattedRowsAction(IDrillthroughQuery query, DrillthroughStreamRegister register) {
			this.query = query;
			this.register = register;
		}

		/** {@inheritDoc} */
		@Override
		public List<IDrillthroughRow> execute(IActivePivotSession session, Void argument) throws QuartetException {
			// Test conversion
			LocationUtil.ConvertLocationsResult conversionResult = LocationUtil.convertLocations(session.getActivePivot().getHierarchies() , this.query.getLocations());
			Map<ILocation, List<IUnresolvedPath>> unresolvedLocations = conversionResult.getUnresolvedLocations();
			if( unresolvedLocations != null && !unresolvedLocations.isEmpty() ) {
				StringBuilder sb = new StringBuilder();
				for (ILocation loc : unresolvedLocations.keySet()) {
					sb.append(" ").append(loc.toString());
				}
				throw new QuartetRuntimeException(session.getActivePivot().getId(), " Unresolved locations " + sb.toString());
			}
			// Test query execution
			DrillthroughQuery convertedQuery = new DrillthroughQuery(
					conversionResult.getConvertedLocations(),
					this.query.getMeasures());
			convertedQuery.setIsFormatted(this.query.getIsFormatted());
			convertedQuery.setFirstResult(this.query.getFirstResult());
			convertedQuery.setMaxResults(this.query.getMaxResults());
			List<IDrillthroughRow> result = session.getActivePivot().execute(convertedQuery); 
			// The size check runs on the result after paging has been applied by setFirstResult
			// and setMaxResults.
			this.register.checkDrillThroughMaxRows(session, result, convertedQuery);

			return result;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return super.toString()+": "+String.valueOf(this.query);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getUnderlyingQuery(IDrillthroughStreamNode streamNode) {
		return streamNode.getQuery();
	}
}
