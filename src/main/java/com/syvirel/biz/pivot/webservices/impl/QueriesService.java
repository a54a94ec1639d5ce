/*
 * Exposes a web service that runs pivot queries and turns their results and cube metadata into
 * transfer objects. MDX string queries go through a small executor hierarchy: the base class skips
 * empty content, and the concrete executor parses the statement to find the target pivot, applies
 * the query's context values, executes, and restores the previous context in a finally block. Map
 * queries instead look up the pivot by id, apply its context, pick a version, and run a callback
 * in a synchronized session. That callback converts the query and hands it to the version-level
 * execute overloads, which convert locations first and then map cells, rows and headers to DTOs.
 */
package com.syvirel.biz.pivot.webservices.impl;

import com.selsaren.fwk.services.ConflictException;
import com.selsaren.fwk.services.InternalServiceException;
import com.selsaren.fwk.services.ServiceException;
import com.selsaren.logging.MessagesServer;
import com.selsaren.pivot.services.impl.MapDrillthroughQueryConverter;
import com.selsaren.pivot.services.impl.MapGetAggregatesQueryConverter;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cellset.ICellProcedure;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValueTranslator;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.dto.AggregateDTO;
import com.syvirel.biz.pivot.dto.AxisMemberDTO;
import com.syvirel.biz.pivot.dto.CellSetDTO;
import com.syvirel.biz.pivot.dto.DrillthroughHeaderDTO;
import com.syvirel.biz.pivot.dto.DrillthroughResultDTO;
import com.syvirel.biz.pivot.dto.DrillthroughRowDTO;
import com.syvirel.biz.pivot.dto.HierarchyDTO;
import com.syvirel.biz.pivot.dto.MemberDTO;
import com.syvirel.biz.pivot.dto.Path;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.impl.jaxb.DrillthroughHeaderAdapter;
import com.syvirel.biz.pivot.query.IContextualQuery;
import com.syvirel.biz.pivot.query.IDrillthroughHeadersQuery;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.IMDXDrillthroughHeadersQuery;
import com.syvirel.biz.pivot.query.IMDXDrillthroughQuery;
import com.syvirel.biz.pivot.query.IMDXQuery;
import com.syvirel.biz.pivot.query.IMapDrillthroughQuery;
import com.syvirel.biz.pivot.query.IMapGetAggregatesQuery;
import com.syvirel.biz.pivot.query.IMapQuery;
import com.syvirel.biz.pivot.query.IStringQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.DrillthroughExecutor;
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncUtils;
import com.syvirel.biz.pivot.query.impl.DrillthroughHeadersQuery;
import com.syvirel.biz.pivot.query.impl.GetAggregatesQuery;
import com.syvirel.biz.pivot.query.missing.IUnresolvedPath;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.util.IStringProperty;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.fwk.util.impl.StringProperty;
import com.syvirel.pivot.mdx.IExecutorStatementParser;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.impl.BasicDrillthroughExecutor;
import com.syvirel.pivot.mdx.impl.BasicSelectExecutor;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.utils.impl.ServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebService;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Implementation of service to execute queries on ActivePivot.
 *
 */
@WebService(
		name="QueriesService",
		serviceName="QueriesService",
		endpointInterface="com.syvirel.biz.pivot.webservices.IQueriesService",
		targetNamespace="http://www.syvirel.com")
public class QueriesService extends AQueriesService {

	/**
	 * Static so that the static nested executor classes can log through it under this class's
	 * name.
	 */
	private static Logger logger = MessagesServer.getLogger(QueriesService.class);

	/**
	 * Resolved once at class load; toAxisMemberDTO reads each member's caption through this
	 * property.
	 */
	protected static final IMdxMemberProperty MEMBER_CAPTION_PROP = MdxMemberProperties.getProperty("MEMBER_CAPTION");

	@Override
	protected List<HierarchyDTO> retrieveAllHierarchies(IMdxCube cube) {
		// Takes every hierarchy index from 0, including index 0 and the epoch hierarchy, unlike
		// retrieveLocationHierarchies.
		int hierCount = cube.getHierarchyCount();
		List<HierarchyDTO> hierarchies = new ArrayList<HierarchyDTO>(hierCount - 1);
		for(int i = 0; i < hierCount; i++){
			IMdxHierarchy h = cube.getHierarchy(i);
			hierarchies.add(new HierarchyDTO(h.getDimension().getName(), h.getName(), h
					.getOrdinal()));
		}
		return hierarchies;
	}
	
	@Override
	protected List<HierarchyDTO> retrieveLocationHierarchies(IMdxCube cube){
		int hierCount = cube.getHierarchyCount();
		int epochHierarchyOrdinal = cube.getEpochHierarchyOrdinal();
		List<HierarchyDTO> hierarchies = new ArrayList<HierarchyDTO>(hierCount);
		// Starts at 1, skipping the hierarchy at index 0, and also drops the epoch hierarchy; with
		// 5 hierarchies and epoch ordinal 3, only indices 1, 2 and 4 are returned.
		for(int i = 1; i < hierCount; i++){
			if(epochHierarchyOrdinal != i){
				IMdxHierarchy h = cube.getHierarchy(i);
				hierarchies.add(new HierarchyDTO(h.getDimension().getName(), h.getName(), h
						.getOrdinal()));
			}
		}
		return hierarchies;
	}
	
	@Override
	protected List<MemberDTO> retrieveDefaultMembers(IMdxCube cube) {
		int size = cube.getHierarchyCount();
		List<MemberDTO> defaultMembers = new ArrayList<MemberDTO>(size - 1);
		for(int i = 0; i < size; i++){
			IMdxHierarchy hier = cube.getHierarchy(i);
			
			IMdxMember defaultMember = hier.getDefaultMember();
			// A hierarchy with no default member still yields one entry, so the list keeps one
			// member per hierarchy in ordinal order.
			if (null != defaultMember) {
				defaultMembers.add( toDTO(defaultMember) );
			} else {
				// The fallback name fills both the name path and the caption path as a
				// single-element path at level 0.
				String name = hier.getDefaultMemberNameWhenEmpty();
				defaultMembers.add(new MemberDTO(hier.getDimension().getName(), hier.getName(), hier.getLevel(0).getName(), new Path(
						new String[] {name}),
						new Path(new String[] {name}), hier.getOrdinal()));
			}
		}
		return defaultMembers;
	}
	
	/**
	 * Name path and caption path are built separately, so a member's caption path can differ from
	 * its name path; the hierarchy ordinal places the member among the cube's hierarchies.
	 */
	public static MemberDTO toDTO(IMdxMember member) {
		Path path = new Path(Members.namePath(member));
		Path captionPath = new Path(Members.captionPath(member).toArray(new String[0]));
		String dimensionName = member.getHierarchy().getDimension().getName();
		String hierarchyName = member.getHierarchy().getName();
		String levelName = member.getLevel().getName();
	
		return new MemberDTO(dimensionName, hierarchyName, levelName, path, captionPath, member.getHierarchy().getOrdinal());
	}
	
	public static AxisMemberDTO toAxisMemberDTO(IMdxMember member) {
		AxisMemberDTO res = new AxisMemberDTO();
		
		Path path = new Path(Members.namePath(member));
		// String.valueOf turns a null caption into the text "null" instead of throwing.
		String caption = String.valueOf(MEMBER_CAPTION_PROP.getValue(member));
		String levelName = member.getLevel().getName();
		
		res.setCaption(caption);
		res.setLevelName(levelName);
		res.setPath(path);
		return res;
	}
	
	/**
	 * Interface allowing to execute any kind of query.
	 * 
	 *
	 * @param <R> The type of query results.
	 */
	protected interface IQueriesServiceExecutor<R, S> {
		
		/**
		 * Execute the query.
		 * @param <Q> the type of query
		 * @param query The query to execute.
		 */
		<Q extends IStringQuery<R> & IContextualQuery<R>> R execute(Q query);
		
	}
	
	/**
	 * Abstract common implementation for query executor.
	 * 
	 *
	 * @param <R> The type of query results.
	 */
	protected abstract static class AQueriesServiceExecutor<R, S> implements IQueriesServiceExecutor<R, S> {
		
		/**
		 * Null or zero-length content returns null without parsing, logging or touching the
		 * context; a query of only spaces is not empty and still reaches doExecute.
		 */
		@Override
		public <Q extends IStringQuery<R> & IContextualQuery<R>>  R execute(Q query) {
			if(query.getContent()!=null && query.getContent().length()>0){
				return doExecute(query);
			}
			else{
				// No query to execute
				return null;
			}
		}
		
		/**
		 * Execute the query.
		 * 
		 * @param <Q> the type of query
		 * 
		 * @param query the query to execute
		 * @return the query's result
		 */
		protected abstract <Q extends IStringQuery<R> & IContextualQuery<R>> R doExecute(Q query);
		
	}
	
	/**
	 * Regular query executor using the {@link IExecutorStatementParser} parameters.
	 * 
	 *
	 * @param <R> The type of query results.
	 */
	protected static class QueriesServiceExecutor<R, S> extends AQueriesServiceExecutor<R, S> {
		
		/** The executor of statement. */
		protected final IExecutorStatementParser<S> executor;
		
		/**
		 * Constructor using the statement parser / executor.
		 * 
		 * @param executor A parser and executor for a specific kind of statement.
		 */
		public QueriesServiceExecutor(IExecutorStatementParser<S> executor) {
			super();
			// The parser is kept and asked for the pivot on each doExecute call, not at
			// construction.
			this.executor = executor;
		}
		
		@Override
		public <Q extends IStringQuery<R> & IContextualQuery<R>> R doExecute(Q query) {
			// Start time is taken before parsing, so the elapsed time logged in the finally block
			// covers parsing, execution and failures.
			long start = System.currentTimeMillis();
			
			if(logger.isLoggable(Level.FINE)){
				logger.log(Level.FINE, "QUERIES_SERVICE_BEGIN_EXECUTE", query);
			}
			
			// Parsing and pivot lookup sit inside this try, so parse errors are logged and wrapped
			// just like execution errors.
			try {
				// Parse the statement and retrieve the target pivot.
				IMultiVersionActivePivot pivot = executor.parseAndGetPivot();
				
				// Apply context values.
				IContextSnapshot oldContext = ServicesUtil.applyContextValues(pivot, query.getContextValues(), true);
				// The inner finally restores the snapshot taken by applyContextValues whether
				// execution returns or throws, and it runs before the outer catch logs the
				// failure.
				try {
					// Execute the query, get the corresponding object.
					return pivot.execute(query);
				
				} finally {
					// Restore context values.
					ServicesUtil.replaceContextValues(pivot.getContext(), oldContext);
				}
				
			
			} catch (Exception e) {
				// The logging level is derived from the exception, so different failure kinds may
				// log at different levels.
				Level level = ServiceException.getLoggingLevel(e);
				if(logger.isLoggable(level)){
					logger.log(level, MessageUtil.formMessage("activepivot-server", "EXC_EXEC_QUERY", new Object[]{query.getType()}), e);
				}
				// The wrapped exception carries the query's text, not the formatted log message.
				throw ServiceException.wrap(e, query.toString());
			}
			finally{
				if(logger.isLoggable(Level.FINE)){
					logger.log(Level.FINE, "QUERIES_SERVICE_END_EXECUTE", System.currentTimeMillis() - start);
				}
			}
		}
	
	}
	
	
	/**
	 * A fresh catalog over all managed pivots is built per call; empty query content yields a null
	 * result instead of a parse.
	 */
	public CellSetDTO execute(IMDXQuery query) {
		
		ICatalog catalog = Registry.create(ICatalog.class, "catalog", manager.getActivePivots());
		
		IExecutorStatementParser executor = new BasicSelectExecutor(catalog, query.getContent(), null);
		
		return new QueriesServiceExecutor<CellSetDTO, Object>(executor).execute(query);
	}
	
	/**
	 * Same catalog set-up as the select case, but with the drillthrough statement executor.
	 */
	public DrillthroughResultDTO execute(IMDXDrillthroughQuery query) {
		
		ICatalog catalog = Registry.create(ICatalog.class, "catalog", manager.getActivePivots());
		
		IExecutorStatementParser executor = new BasicDrillthroughExecutor(catalog, query.getContent(), null);
		
		return new QueriesServiceExecutor<DrillthroughResultDTO, Object>(executor).execute(query);
	}
	
	/**
	 * Reuses the drillthrough statement executor; only the query's result type makes pivot.execute
	 * return headers instead of rows.
	 */
	public List<DrillthroughHeaderDTO> execute(IMDXDrillthroughHeadersQuery query) {
		
		ICatalog catalog = Registry.create(ICatalog.class, "catalog", manager.getActivePivots());
		
		IExecutorStatementParser executor = new BasicDrillthroughExecutor(catalog, query.getContent(), null);
		
		return new QueriesServiceExecutor<List<DrillthroughHeaderDTO>, Object>(executor).execute(query);
	}
	
	/**
	 * Locations are converted, then measures resolved, before execution; failures in those two
	 * steps propagate without the logging done below.
	 */
	@Override
	protected List<AggregateDTO> execute(IActivePivotVersion pivot, IGetAggregatesQuery query) {
		long start = System.currentTimeMillis();
		
		if(logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "QUERIES_SERVICE_BEGIN_EXECUTE", query);
		}
		
		// Convert the query locations to match the pivot (before the resolution of measures)
		convertLocations(pivot, query);

		// Resolves the measures and store the alias for the final results
		final Map<String, String> measureAliases = resolveMeasures(pivot, query);

		// Execute the query
		ICellSet cellSet = null;
		// Only execution failures are logged here and wrapped with the formatted message.
		try {
			cellSet = pivot.execute(query);
		} catch (Exception e) {
			String msg = MessageUtil.formMessage("activepivot-server", "EXC_EXEC_QUERY", new Object[] { query.getType() });
			logger.log(ServiceException.getLoggingLevel(e), msg, e);
			throw ServiceException.wrap(e, msg);
		}

		// The result is an empty list, never null, when the cell set is null or empty.
		final List<AggregateDTO> results = new ArrayList<>();
		IHierarchicalMapping hierarchicalMapping = pivot.getAggregateProvider().getHierarchicalMapping();
		// Process results
		if(cellSet != null && !cellSet.isEmpty()) {
			// Groups cells by location, so each location yields one AggregateDTO holding alias to
			// value for every measure found there; two measures at one location give one map of
			// two entries.
			final Map<ILocation, Map<String, Object>> cells = new HashMap<>();

			cellSet.forEachCell(new ICellProcedure() {

				@Override
				public boolean execute(ILocation location, String measure, Object value) {
					// Cells whose locations match as HashMap keys share one map; the first cell at
					// a location creates it.
					Map<String, Object> cell = cells.get(location);
					if (cell == null) {
						cell = new HashMap<>(1);
						cells.put(location, cell);
					}

					// Every measure in the cell set must have an alias from resolveMeasures; a
					// missing one throws out of forEachCell, outside the try, and aborts the whole
					// call.
					String alias = measureAliases.get(measure);
					if (alias == null) {
						throw new InternalServiceException(MessageUtil.formMessage("activepivot-server", "NO_ALIAS_MEASURE", new Object[] { measure }));
					}
					cell.put(alias, value);

					// Returning true keeps the iteration going over the remaining cells.
					return true;
				}

			});
			// Results follow HashMap iteration order, not the cell set's order.
			for (Map.Entry<ILocation, Map<String, Object>> entry : cells.entrySet()) {
				ILocation aggregateDTOLocation = toSerializableLocation(entry.getKey(), hierarchicalMapping);
				results.add(new AggregateDTO(aggregateDTOLocation, entry.getValue()));
			}
		}
		
		if(logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "QUERIES_SERVICE_END_EXECUTE", System.currentTimeMillis() - start);
		}
		return results;

	}
	
	/**
	 * Location instances are returned as they are; any other location is copied into a new
	 * Location.
	 */
	protected ILocation toSerializableLocation(ILocation location, IHierarchicalMapping mapping) {
		if (!(location instanceof Location)) {
			return new Location(location);
		} else {
			return location;
		}
	}
	
	/**
	 * The callback runs inside the session set up by executeMapQuery, converts the map query
	 * against that version, then reuses the version-level get-aggregates path.
	 */
	public List<AggregateDTO> execute(IMapGetAggregatesQuery query) {
		return executeMapQuery(query, new IMapQueryExecutor<List<AggregateDTO>>() {

			@Override
			public List<AggregateDTO> execute(IActivePivotVersion pivot, IMapQuery<?> query) {
				// The pivot here is the session's version passed in by executeMapQuery, so
				// conversion and execution use the same version.
				return QueriesService.this.execute(pivot, (IGetAggregatesQuery) new MapGetAggregatesQueryConverter(pivot).convert((IMapGetAggregatesQuery) query));
			}
		});
	}
	
	/**
	 * Same flow as the aggregates case, with the drillthrough converter and overload.
	 */
	public DrillthroughResultDTO execute(IMapDrillthroughQuery query) {
		return executeMapQuery(query, new IMapQueryExecutor<DrillthroughResultDTO>() {

			@Override
			public DrillthroughResultDTO execute(IActivePivotVersion pivot, IMapQuery<?> query) {
				// The cast holds because only IMapDrillthroughQuery instances are passed to this
				// callback.
				return QueriesService.this.execute(pivot, (IDrillthroughQuery) new MapDrillthroughQueryConverter(pivot).convert((IMapDrillthroughQuery) query));
			}
		});
	}
	
	/**
	 * Interface used to execute the query once the version is found.
	 */
	protected interface IMapQueryExecutor<R> {
		
		/**
		 * Executes the query on the given pivot version.
		 * @param pivot the pivot version
		 * @param query the query to execute
		 * @return the query result
		 */
		R execute(IActivePivotVersion pivot, IMapQuery<?> query);
	}
	
	/**
	 * Method called by all Map query servers.
	 * 
	 * @param query The query to execute.
	 * @param mapQueryExecutor An execution callback used to execute the query once the version is found.
	 * @return The result of the query execution.
	 * @throws ServiceException If the query execution failed.
	 */
	protected <R> R executeMapQuery(IMapQuery<?> query, IMapQueryExecutor<R> mapQueryExecutor) {
		
		// Retrieve the entry PivotManager
		IMultiVersionActivePivot mPivot = checkAndRetrievePivot(query.getPivotId());
		
		// Apply context values
		IContextSnapshot oldContext = ServicesUtil.applyContextValues(mPivot, query.getContextValues(),true);
		// Context is applied before this try, so a failure in pivot lookup or context application
		// is neither wrapped here nor followed by a restore.
		try {
			// Extract the version identifiers
			IPair<String, Long> targetPivotVersion = ServicesUtil.extractBranchAndEpoch(query, mPivot);
			// The pair's Long right value and String left value pick the version; both come from
			// the query and the pivot.
			IActivePivotVersion pivotVersion = ServicesUtil.extractPivotVersion(mPivot, targetPivotVersion.getRight(), targetPivotVersion.getLeft());
			
			// Alter the sub-cubes of the context
			ServicesUtil.alterSubCubes(mPivot.getContext());
			
			// Execute the query and return its result
			return ActivePivotSyncUtils.activePivotSyncExec(pivotVersion, new ActivePivotSyncUtils.ASimpleAction<R>() {
				@Override
				public R execute(IActivePivotSession session) {
					// The executor receives the version held by the session rather than the one
					// looked up above.
					IActivePivotVersion apivot = session.getActivePivot();
					// The query is the enclosing method's parameter, captured by the anonymous
					// action.
					return mapQueryExecutor.execute(apivot, query);
				}
			}, null);
			
		} catch (Exception e) {
			// Something failed
			throw ServiceException.wrap(e, query.getPivotId());
		} finally {
			// Restore context values.
			ServicesUtil.replaceContextValues(mPivot, oldContext);
		}
	}
	
	@Override
	protected List<DrillthroughHeaderDTO> execute(IActivePivotVersion pivot, IDrillthroughHeadersQuery query) {
			// Headers are marshalled one by one through the shared adapter, keeping the pivot's
			// header order; any failure is logged and wrapped with the query type.
			try {
				List<IDrillthroughHeader> headers = pivot.execute(query);
				List<DrillthroughHeaderDTO> result = new ArrayList<DrillthroughHeaderDTO>(headers.size());
				for (IDrillthroughHeader h : headers) {
					result.add(DRILLTHROUGH_HEADER_ADAPTER.marshal(h));
				}
				return result;
			
			} catch (Exception e) {
				String msg = MessageUtil.formMessage("activepivot-server", "EXC_EXEC_QUERY", new Object[]{query.getType()});
				logger.log(ServiceException.getLoggingLevel(e), msg, e);
				throw ServiceException.wrap(e, msg);
			}
	}
	
	/**
	 * A single static adapter instance is shared by both header-producing methods.
	 */
	protected static final XmlAdapter<DrillthroughHeaderDTO, IDrillthroughHeader> DRILLTHROUGH_HEADER_ADAPTER = new DrillthroughHeaderAdapter();
	
	@Override
	protected DrillthroughResultDTO execute(IActivePivotVersion pivot, IDrillthroughQuery query) {
		long start = System.currentTimeMillis();
		
		if(logger.isLoggable(Level.FINE)){
			logger.log(Level.FINE, "QUERIES_SERVICE_BEGIN_EXECUTE", query);
		}
		
		// Convert the query locations to match the pivot
		convertLocations(pivot, query);
		
		// Three queries run on the same version in turn: rows, headers, then a contributor count.
		try
		{
			// Execute the query:
			List<IDrillthroughRow> rows = pivot.execute(query);

			// Retrieve the list of measures and execute the query:
			DrillthroughHeadersQuery headersQuery = new DrillthroughHeadersQuery();
			// The headers query copies context, pivot id, locations and measures from the
			// drillthrough query, so the headers describe the same columns as the rows.
			headersQuery.setContextValues(query.getContextValues());
			headersQuery.setPivotId(query.getPivotId());
			headersQuery.setLocations(query.getLocations());
			headersQuery.setMeasures(query.getMeasures());
			final List<IDrillthroughHeader> headers= pivot.execute(headersQuery);
			// Only visible headers are exported; the row contents are not filtered here.
			final List<IDrillthroughHeader> visibleHeaders = DrillthroughExecutor.visibleHeaders(headers);
			
			// A one-element array lets the anonymous procedure add to a total that the method
			// reads afterwards.
			final int[] estimatedTotalRowCount = {0};
			
			// The estimate sums the "contributors.COUNT" value over every cell at the queried
			// locations; counts of 120 and 30 give 150.
			GetAggregatesQuery countingQuery = new GetAggregatesQuery(query.getLocations(), Collections.singleton("contributors.COUNT"));
			ICellSet countCellSet = pivot.execute(countingQuery);
			countCellSet.forEachCell(new ICellProcedure() {
				@Override
				public boolean execute(ILocation location, String measure, Object value) {
					estimatedTotalRowCount[0] += (Long) value;
					return true;
				}
			});
			
			// Export the query result:
			List<DrillthroughRowDTO> drillthroughRows = new ArrayList<DrillthroughRowDTO>(rows.size());
			// Row order and ordinals are kept as the pivot returned them.
			for (IDrillthroughRow row : rows) {
				Object[] content = row.getContent();
				if(null != content) {
					// Copy on write: the row's own array is cloned only at the first null, so rows
					// without nulls are passed on as they are and no row array is changed.
					Object[] resultTuple = content;
					for (int i = 0; i < content.length; i++) {
						Object ri = content[i];
						if (ri == null) {
							if (resultTuple == content) {
								// For [a, null, null] the clone happens once at index 1, giving
								// [a, "", ""].
								resultTuple = content.clone();
							}
							resultTuple[i] = ""; // null values are replaced by empty strings
						}
					}
					content = resultTuple;
				}
				// A row with null content is passed through with null content.
				drillthroughRows.add(new DrillthroughRowDTO(row.getOrdinal(), content));
			}
			List<DrillthroughHeaderDTO> drillthroughHeaders = new ArrayList<DrillthroughHeaderDTO>(visibleHeaders.size());
			for (IDrillthroughHeader header : visibleHeaders) {
				drillthroughHeaders.add(DRILLTHROUGH_HEADER_ADAPTER.marshal(header));
			}
			// The row total sent to clients is the count estimate, not the number of rows
			// returned.
			return new DrillthroughResultDTO(drillthroughHeaders, drillthroughRows, estimatedTotalRowCount[0]);

		}
		catch (Exception e) {
			// The message names the locations too, and the same message goes to the log and to the
			// wrapped exception.
			String msg = MessageUtil.formMessage("activepivot-server", "EXC_EXEC_QUERY_WITH_LOCATION", new Object[]{query.getType(), query.getLocations()});
			logger.log(ServiceException.getLoggingLevel(e), msg, e);
			throw ServiceException.wrap(e, msg);
		}
		finally{
			// Elapsed time is logged on success and on failure alike.
			if(logger.isLoggable(Level.FINE)){
				logger.log(Level.FINE, "QUERIES_SERVICE_END_EXECUTE", System.currentTimeMillis() - start);
			}
		}
	}
	
	/** The types whose update is supported by this WebService. */
	protected static final List<Class<?>> UPDATABLE_TYPES = Arrays.asList(
		String.class, Double.class, Float.class, Integer.class, Long.class
	);

	/**
	 * Converts the locations in the query to match the hierarchy coordinates of the pivot, and fails if some locations don't match.
	 * 
	 * @param pivot the target pivot
	 * @param query the query to convert
	 *  
	 * @throws ServiceException if some locations don't match the pivots
	 */
	@SuppressWarnings("unchecked")
	protected void convertLocations(IActivePivot pivot, IQuery<?> query) {
		// Convert the locations of the query
		LocationUtil.ConvertLocationsResult conversionResult;

		// Convert the query locations
		try {
			// Any failure during conversion becomes an InternalServiceException with a fixed
			// message and the original cause.
			conversionResult = ServicesUtil.convertQueryLocations(pivot, query);
		} catch (Exception e) {
			// An exception occurred during the conversion of the locations
			throw new InternalServiceException(MessageUtil.formMessage("activepivot-server", "EXC_CONVERT_LOCATIONS", new Object[] {}), e);
		}

		// A null or empty map means every location resolved, and the method returns normally.
		Map<ILocation, List<IUnresolvedPath>> unresolvedLocations = conversionResult.getUnresolvedLocations();

		// The locations are not all resolved
		if (unresolvedLocations != null && !unresolvedLocations.isEmpty()) {
			// Each unresolved location is listed with its paths, and the whole list goes into a
			// ConflictException naming the pivot.
			StringBuilder sb = new StringBuilder();
			for (ILocation loc : unresolvedLocations.keySet()) {
				sb.append(" ").append(loc.toString() + " (Unresolved paths: " + unresolvedLocations.get(loc).toString() + ")");
			}
			
			throw new ConflictException(MessageUtil.formMessage("activepivot-server", "EXC_UNRESOLVED_LOC", new Object[] { pivot.getId(), sb.toString() }));
		}
	}

	/**
	 * Resolves the custom measures in the query, and returns the mapping between resolved custom measure names and the original names provided by the user.
	 * 
	 * @param pivot the target pivot
	 * @param query the query to resolve
	 * 
	 * @return a mapping between names of resolved custom measures names and the original names provided by the user
	 * 
	 * @throws ServiceException if some measure cannot be resolved
	 */
	@SuppressWarnings("unchecked")

	protected Map<String, String> resolveMeasures(IActivePivot pivot, IQuery<?> query) {

		// Resolve the query custom measures
		try {
			// The map returned sends resolved measure names to the names the user gave; the
			// get-aggregates overload relies on it to label every cell.
			return ServicesUtil.resolveQueryMeasures(pivot, query);
		} catch (Exception e) {
			// Resolution failures are wrapped under the same message key as location conversion.
			throw ServiceException.wrap(e, MessageUtil.formMessage("activepivot-server", "EXC_CONVERT_LOCATIONS", new Object[] {}));
		}
	}
	
	/**
	 * Returns null when the dimension, hierarchy or member cannot be found, or when a member of
	 * the measures hierarchy is given; a null member means list the first-level members.
	 */
	@Override
	protected AxisMemberDTO[] retrieveChildMembers(IMdxCube mdxCube,
			String dimension, String hierarchy, AxisMemberDTO member) {
		IMdxDimension dim = mdxCube.lookupDimension(dimension);
		if(dim==null){
			return null;
		}
		IMdxHierarchy hier = mdxCube.lookupHierarchy(dim,hierarchy);
		if(hier==null){
			return null;
		}
		if(member==null){
			// First-level members are built with buildMemberDTO, whose caption is the member name,
			// while children below use the MEMBER_CAPTION property.
			List<? extends IMember> mbs =  mdxCube.retrieveMembers(hier, 0);
			AxisMemberDTO[]  wsMembers = new AxisMemberDTO[mbs.size()];
			for(int i=0;i< mbs.size();i++){
				wsMembers[i] = buildMemberDTO(mbs.get(i));
			}
			return wsMembers;	
		}
		else{
			if(MdxUtil.isMeasureHierarchy(hier)){
				return null;
			}
			Path targetedMemberPath = member.getPath();
			String[] stringPath = targetedMemberPath.getPath();
			// A path as long as the level count points at the deepest level, so there are no
			// children; with 3 levels, a 3-element path returns an empty array.
			if(stringPath.length >= hier.getLevelCount()){
				return new AxisMemberDTO[0];
			}
			IMdxFixedMember targetMember = mdxCube.lookupMember(hier, stringPath);
			if(targetMember !=null){
				// The found member is drilled down and then expanded, and each resulting child is
				// converted with its caption property.
				IMdxMember memberToExpand = Members.quickDrilldown(targetMember);
				List<IMdxFixedMember> children = mdxCube.expandPivot(memberToExpand);
				AxisMemberDTO[] result = new AxisMemberDTO[children.size()];
				for(int i=0;i<children.size();i++){
					result[i] = toAxisMemberDTO(children.get(i));
				}
				return result;
			}
			else{
				return null;
			}
		}	
	}
	
	/**
	 * Returns null when the dimension, hierarchy or, outside the measures hierarchy, the level
	 * cannot be found.
	 */
	@Override
	protected AxisMemberDTO[] retrieveMembers(IMdxCube mdxCube,
			String dimension, String hierarchy, String levelName) {
		IMdxDimension dim = mdxCube.lookupDimension(dimension);
		if(dim==null){
			return null;
		}
		IMdxHierarchy hier = mdxCube.lookupHierarchy(dim,hierarchy);
		if(hier==null){
			return null;
		}

		// The measures hierarchy ignores the level name and always reads level 0.
		int levelOrdinal = 0;
		if (!MdxUtil.isMeasureHierarchy(hier)) {
			IMdxLevel level = mdxCube.lookupLevel(hier, levelName);
			if(level == null){
				return null;
			}
			levelOrdinal = level.getOrdinal();
		}
		
		List<? extends IMember> members = mdxCube.retrieveMembers(hier, levelOrdinal);
		AxisMemberDTO[]  wsMembers = new AxisMemberDTO[members.size()];
		for(int i=0;i< members.size();i++){
			wsMembers[i] = buildMemberDTO(members.get(i));
		}
		return wsMembers;
		
	}
	
	/**
	 * The caption is always the member name, not a caption property.
	 */
	protected AxisMemberDTO buildMemberDTO(IMember memberToConvert){
		AxisMemberDTO member = new AxisMemberDTO();
		member.setCaption(memberToConvert.getName());
		member.setLevelName(memberToConvert.getLevelInfo().getName());
		if(memberToConvert instanceof IAxisMember){
			IAxisMember _memberToConvert = (IAxisMember) memberToConvert;
			// An axis member at depth d gets d+1 path entries, filled from the end while walking
			// up the parents; a depth-2 member C under B under A gives [A, B, C].
			String[] path = new String[_memberToConvert.getDepth()+1];
			for(int j= path.length-1;j>=0;j--){
				path[j] = _memberToConvert.getName();
				_memberToConvert = _memberToConvert.getParent();
			}
			member.setPath(new Path(path));
		}
		else{
			// Other members get a one-element path of just their own name.
			String[] path = new String[1];
			path[0] = memberToConvert.getName();
			member.setPath(new Path(path));
		}
		return  member;
	}

	
	/**
	 * Flattens the available properties of every registered context value translator into one
	 * list; keys repeated across translators stay as separate entries, in registry iteration
	 * order.
	 */
	public List<IStringProperty> getFlatContextValueProperties() {
		// Note: we return a list instead of a map
		Collection<IContextValueTranslator> translators = Registry.getPlugin(IContextValueTranslator.class).values();
		List<IStringProperty> props = new ArrayList<>();
		for (IContextValueTranslator<?> translator : translators) {
			Map<String, String> availableProperties = translator.getAvailableProperties();
			for (Map.Entry<String, String> entry : availableProperties.entrySet()) {
				props.add(new StringProperty(entry.getKey(), entry.getValue()));
			}
		}
		return props;
	}
	
}
