/*
 * Runs a drillthrough query through the session's drillthrough executor and turns each raw row
 * into an IDrillthroughRow. The constructor keeps the originating query as an IDrillthroughQuery
 * and takes the executor from the session, and execute uses both. Whether execution succeeds or
 * throws, it then records the elapsed time as ad hoc pivot timing, along with the query's MDX,
 * pivot, locations, measures, result limit and context values.
 */
package com.syvirel.biz.pivot.query.impl;

import com.selsaren.fwk.query.impl.ASyncAttachedQuery;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.context.impl.ContextValueAdapter;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.IDrillthroughAttachedQuery;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.logging.impl.ATiming;
import com.syvirel.fwk.logging.impl.MdxTiming;
import com.syvirel.fwk.logging.impl.QueryTimingCollector;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * {@link IAttachedQuery} implementation for {@link IDrillthroughQuery}.
 */
public class DrillthroughAttachedQuery 
	extends ASyncAttachedQuery<List<IDrillthroughRow>, IActivePivotSession>
	implements IDrillthroughAttachedQuery {
	
	/** Serial version UID */
	private static final long serialVersionUID = 6928070338549857922L;
	
	/** Wrapped parent query */
	protected final IDrillthroughQuery drillthroughQuery;
	
	/** Drill through executor */
	protected IDrillthroughExecutor drillthroughExecutor;
	
	/**
	 * Constructor
	 * @param originatingQuery The query associated to the attached query
	 * @param session The current session
	 */
	public DrillthroughAttachedQuery(
			IQuery<List<IDrillthroughRow>> originatingQuery, 
			IActivePivotSession session) {
		// The cast requires the originating query to be an IDrillthroughQuery, so any other query
		// type fails here with a ClassCastException.
		super(originatingQuery, session);
		this.drillthroughQuery = (IDrillthroughQuery) originatingQuery;
		// The executor is captured once here and reused by every execute call.
		this.drillthroughExecutor = session.getDrillthroughExecutor();
	}
	
	@Override
	public List<IDrillthroughRow> execute() throws QueryException {
		// The start time is taken before the try so that the finally block can also time a run
		// that fails.
		long startTime = System.nanoTime();
		try {
			
			// Perform the query
			List<Object[]> rows = drillthroughExecutor.execute(this.drillthroughQuery);
			
			// Create result Set
			List<IDrillthroughRow> drillthrough = new ArrayList<>();
			
			// Each row is passed with its index, so rows keep the executor's order as their
			// position; for example, the third array becomes row 2.
			for (int i = 0; i < rows.size(); ++i) {
				drillthrough.add(Registry.create(IDrillthroughRow.class, rows.get(i), i));
			}
			
			return drillthrough;			
		} finally {
			// This runs even when the executor throws. Nanoseconds are truncated to whole
			// milliseconds, so 1,999,999 ns gives 1 ms.
			long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
			final IActivePivotVersion pivot = ((IActivePivotSession) session).getActivePivot();
			// The timing record is built inside a lambda handed to the collector under the ad hoc
			// pivot category, with realtime set to false.
			QueryTimingCollector.collectTiming(QueryTimingCollector.QueryCategory.PIVOT_AD_HOC, () -> {
				String user = ATiming.extractUsername(pivot);
				MdxTiming queryTime = new MdxTiming();
				queryTime.setRealtime(false);
				queryTime.setUser(user);
				queryTime.setQueryTime(elapsedTime);
				queryTime.setType(this.drillthroughQuery.getType());
				queryTime.setEpochId(pivot.getEpoch().getId());
				HashMap<String, Object> desc = new HashMap<>();
				desc.put("mdx", drillthroughQuery.getMdx());
				desc.put("pivot", drillthroughQuery.getPivotId());
				desc.put("locations", drillthroughQuery.getLocations().stream().map(LocationUtil::locationToString).collect(Collectors.toList()));
				desc.put("measures", drillthroughQuery.getMeasures());
				desc.put("maxresults", drillthroughQuery.getMaxResults());
				List<? extends IContextValue> contextValues = drillthroughQuery.getContextValues();
				// Context values are encoded into a string map only when present; otherwise the
				// record carries none.
				if (contextValues != null) {
					Map<String, String> ctx = new HashMap<>();
					new ContextValueAdapter().encode(contextValues, ctx);
					queryTime.setContextValues(ctx);
				}
				queryTime.setDetails(desc);
				return queryTime;
			});
		}
	}
	
	@Override
	public String getType() {
		// This matches the DRILLTHROUGH key under which the class is registered in the
		// attached-query plugin.
		return "DRILLTHROUGH";
	}
}
