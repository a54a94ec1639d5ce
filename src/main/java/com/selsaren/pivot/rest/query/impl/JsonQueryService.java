package com.selsaren.pivot.rest.query.impl;

import com.selsaren.fwk.services.BadArgumentException;
import com.selsaren.fwk.services.ServiceException;
import com.selsaren.pivot.builder.cellset.impl.JsonCellSetDataBuilder;
import com.selsaren.pivot.builder.drillthrough.impl.JsonDrillthroughDataBuilder;
import com.selsaren.pivot.builder.drillthrough.impl.JsonDrillthroughHeaderBuilder;
import com.selsaren.pivot.json.JsonTabularHeader;
import com.selsaren.pivot.json.cellset.JsonCellSetData;
import com.selsaren.pivot.json.drillthrough.JsonDrillthroughData;
import com.selsaren.pivot.rest.query.IExecuteStatement;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.context.impl.ContextValueAdapter;
import com.syvirel.biz.pivot.dto.MemberDTO;
import com.syvirel.biz.pivot.query.impl.HeadersOnlyDrillthroughExecutor;
import com.syvirel.biz.pivot.streaming.impl.MdxStreamHelper;
import com.syvirel.biz.pivot.webservices.impl.QueriesService;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.impl.ADrillthroughExecutor;
import com.syvirel.pivot.mdx.impl.BasicSelectExecutor;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.result.impl.MdxCellSetAxesIterator;
import com.syvirel.pivot.mdx.statement.IDrillthroughStatement;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.IStatement;
import com.syvirel.pivot.mdx.utils.impl.ServicesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A service to execute MDX.
 */
public class JsonQueryService {

	/** Logger */
	protected Logger logger = Logger.getLogger(JsonQueryService.class.getName());

	/** Active Pivot Manager */
	protected IActivePivotManager manager;

	/**
	 * To decode the string map sent in the request as a map of context values
	 */
	protected ContextValueAdapter contextValueAdapter;

	/**
	 * A new ContextValueAdapter is created here, so each service owns its own adapter.
	 */
	public JsonQueryService(IActivePivotManager manager) {
		this.manager = manager;
		this.contextValueAdapter = new ContextValueAdapter();

	}

	/**
	 * Executes an MDX query.
	 *
	 * @param context The context values
	 * @param mdx The MDX select or drillthrough query to execute
	 * @return a JsonCellSetData if it was a select, or a JsonDrillthroughData if it was a drillthrough.
	 */
	public Object executeMdxQuery(Map<String, String> context, String mdx) throws ServiceException {
		IStatement statement;
		try {
			// Unparseable MDX becomes a BadArgumentException that carries the query text.
			statement = MdxParsingUtils.parseMDX(mdx);
		} catch (MdxException e) {
			throw new BadArgumentException(MessageUtil.formMessage("activepivot-server", "EXC_INVALID_MDX", mdx), e);
		}

		// Only SELECT and DRILLTHROUGH are run; every other statement type is rejected as an
		// argument error.
		switch (statement.getType()) {
		case SELECT: {
				ISelectStatement selectStatement = (ISelectStatement) statement;
				String cube = selectStatement.getFromClause().getCube();
				// The cube is taken from the FROM clause; whether it exists is checked in
				// executeQuery.
				return executeQuery(context, cube, new JsonSelectExecutor(mdx, selectStatement));
			}
		case DRILLTHROUGH: {
				IDrillthroughStatement drillthroughStatement = (IDrillthroughStatement) statement;
				// For a drillthrough, the cube comes from its inner select.
				String cube = drillthroughStatement.getSelect().getFromClause().getCube();
				return executeQuery(context,
						cube,
						new JsonDrillthroughExecutor(drillthroughStatement, cube, mdx));
			}
		default:
			throw new BadArgumentException(
					MessageUtil.formMessage("activepivot-server", "EXC_UNSUPPORTED_STATEMENT_TYPE", statement.getType(), mdx));
		}

	}

	/**
	 * Executes an MDX drillthrough query.
	 *
	 * @param context The context values
	 * @param mdx The MDX drillthough query to execute
	 * @return A list of JsonTabularHeader describing the columns
	 */
	public List<JsonTabularHeader> executeMdxDrillthroughHeadersQuery(Map<String, String> context, String mdx) {
		IStatement statement;
		try {
			statement = MdxParsingUtils.parseMDX(mdx);
		} catch (MdxException e) {
			throw new BadArgumentException(MessageUtil.formMessage("activepivot-server", "EXC_INVALID_MDX", mdx), e);
		}

		// The headers endpoint accepts drillthrough statements only.
		if (statement.getType() != IStatement.StatementType.DRILLTHROUGH) {
			throw new BadArgumentException(
					MessageUtil.formMessage("activepivot-server", "EXC_UNSUPPORTED_STATEMENT_TYPE", statement.getType(), mdx));
		}

		IDrillthroughStatement drillthroughStatement = (IDrillthroughStatement) statement;
		String cube = drillthroughStatement.getSelect().getFromClause().getCube();
		return executeQuery(context, cube, new JsonDrillthroughHeadersExecutor(mdx));
	}

	/**
	 * Executes an MDX query in the given context, and logs its execution time.
	 *
	 * @param <T> The type of the result
	 *
	 * @param context Context values to apply to the pivot
	 * @param cube The cube to query
	 * @param executeStatement the {@link IExecuteStatement} used to execute the query
	 * @return The result of the query
	 * @throws ServiceException If it could not be successfully executed
	 */
	@SuppressWarnings("unchecked")
	public <T> T executeQuery(Map<String, String> context, String cube, IExecuteStatement<T> executeStatement)
			throws ServiceException {
		long start = System.currentTimeMillis();
		try {
			// The catalog is built over all active pivots on every call.
			ICatalog catalog = Registry.create(ICatalog.class, "catalog", manager.getActivePivots());
			IMultiVersionActivePivot pivot = manager.getActivePivots().get(cube);
			if (pivot == null) {
				// An unknown cube name is reported as a bad argument, which the outer catch does
				// not translate because it is already that type.
				throw new BadArgumentException("The cube " + cube + " has not been defined");
			}
			// Whichever branch runs, the previous user context is captured so the finally below
			// can restore it.
			final IContextSnapshot oldContext;
			// Replace the specified context in the pivot context
			if (context != null) {
				/* Put the context values in the pivot context */
				oldContext = ServicesUtil.applyContextValues(
						pivot.getContext(),
						contextValueAdapter.decode(context),
						true);
			} else {
				/* No context values specified: snapshot the current context to restore it at the end of the service. */
				oldContext = ContextUtils.snapshotUserContext(pivot.getContext());
			}

			// The query runs against the head version, and its epoch is reported with the result.
			IActivePivotVersion latest = pivot.getHead();

			try {
				return executeStatement.execute(catalog, latest.getEpochId());
			} finally {
				// Put back the old context in the pivot context
				ServicesUtil.replaceContextValues(pivot.getContext(), oldContext);
			}
		} catch (ContextValueTranslationException | MdxException e) {
			// Context translation and MDX errors are reported to the caller as bad arguments.
			throw new BadArgumentException(e);
		} finally {
			// The duration is logged at FINE whether the call succeeds or fails.
			logger.log(Level.FINE, "QUERIES_SERVICE_END_EXECUTE", System.currentTimeMillis() - start);
		}
	}

	/**
	 * Executes a select statement.
	 */
	public static class JsonSelectExecutor implements IExecuteStatement<JsonCellSetData> {

		private final String mdx;

		private final ISelectStatement selectStatement;

		/**
		 * Private, so only the enclosing service builds it, with an already-parsed statement to
		 * avoid parsing twice.
		 */
		private JsonSelectExecutor(String mdx, ISelectStatement selectStatement) {
			this.mdx = mdx;
			this.selectStatement = selectStatement;
		}

		/**
		 * Executes the select statement.
		 *
		 * @param catalog The catalog
		 * @param epoch The epoch id
		 * @return The query response
		 */
		@Override
		public JsonCellSetData execute(ICatalog catalog, long epoch) throws MdxException {

			BasicSelectExecutor executor = new BasicSelectExecutor(catalog, mdx, null, selectStatement);
			executor.execute();
			MdxCellSet cellSet = executor.getResult();

			return convertToCellSetData(epoch, cellSet);

		}

		/**
		 * Converts a cell set to a cell set data.
		 *
		 * @param epoch The epoch id
		 * @param cellSet The cell set to convert
		 * @return The converted cell set
		 */
		public JsonCellSetData convertToCellSetData(long epoch, MdxCellSet cellSet) {
			MdxCellSetAxesIterator axesIt = new MdxCellSetAxesIterator(
					new MdxStreamHelper.StreamingCellSetInfo(cellSet),
					cellSet);
			MdxStreamHelper.StreamingCellIterator cellIterator = new MdxStreamHelper.StreamingCellIterator(cellSet);
			// The cube of the select
			String cube = cellSet.getCube();
			// Build the default members
			List<MemberDTO> defaultMembersDTO = new ArrayList<>();
			if (cellSet.getDefaultMembers() != null) {
				// All-members entries are removed from the defaults before conversion; when the
				// cell set has none, the list stays empty.
				List<IMdxMember> defaultMembers = MdxStreamHelper.removeAllMembers(cellSet.getDefaultMembers());
				if (defaultMembers != null) {
					for (IMdxMember defaultMember : defaultMembers) {
						defaultMembersDTO.add(QueriesService.toDTO(defaultMember));
					}
				}
			}

			return new JsonCellSetDataBuilder().withEpoch(epoch)
					.withCube(cube)
					.withAxes(axesIt)
					.withCells(cellIterator)
					.withDefaultMembers(defaultMembersDTO)
					.build();

		}
	}

	/**
	 * Executes a drillthrough statement.
	 */
	public static class JsonDrillthroughExecutor implements IExecuteStatement<JsonDrillthroughData> {

		private final IDrillthroughStatement drillthroughStatement;
		private final String cube;
		private final String mdx;

		private JsonDrillthroughExecutor(IDrillthroughStatement drillthroughStatement,
				String cube,
				String mdx) {
			this.drillthroughStatement = drillthroughStatement;
			this.cube = cube;
			this.mdx = mdx;
		}

		/**
		 * Executes the drillthrough statement.
		 *
		 * @param catalog The catalog
		 * @param epoch The epoch id
		 * @return The query response
		 */
		@Override
		public JsonDrillthroughData execute(ICatalog catalog, long epoch) throws MdxException {

			// An anonymous subclass supplies the JSON result shape while the base executor runs
			// the drillthrough.
			ADrillthroughExecutor<JsonDrillthroughData> xmla = new ADrillthroughExecutor<JsonDrillthroughData>(
					catalog,
					drillthroughStatement,
					mdx,
					null) {

				@Override
				protected JsonDrillthroughData createResult(List<IDrillthroughHeader> headers,
						List<IDrillthroughRow> rows) {
					return new JsonDrillthroughDataBuilder().withEpoch(epoch)
							.withCube(JsonDrillthroughExecutor.this.cube)
							.withHeadersFromIDrillthroughHeaders(headers)
							.withRowsFromIDrillthroughRows(rows)
							.build();
				}

			};

			xmla.execute();
			return xmla.getResult();

		}

	}

	/**
	 * Executes a drillthrough statement to get only the headers.
	 */
	public static class JsonDrillthroughHeadersExecutor implements IExecuteStatement<List<JsonTabularHeader>> {

		private final String mdx;

		public JsonDrillthroughHeadersExecutor(String mdx) {
			this.mdx = mdx;
		}

		/**
		 * Executes the drillthrough statement.
		 *
		 * @param catalog The catalog
		 * @param epoch The epoch id
		 * @return The query response
		 */
		@Override
		public List<JsonTabularHeader> execute(ICatalog catalog, long epoch) throws MdxException {
			HeadersOnlyDrillthroughExecutor executor = new HeadersOnlyDrillthroughExecutor(catalog, mdx);
			executor.execute();
			@SuppressWarnings({"unchecked", "rawtypes"})
			List<IDrillthroughHeader> headers = (List) executor.getResult();
			return convertToDrillthroughColumns(headers);
		}

		/**
		 * Converts a list of IDrillthroughHeaders to a list of JsonTabularHeader.
		 *
		 * @param headers Headers to convert
		 * @return Converted headers
		 */
		public List<JsonTabularHeader> convertToDrillthroughColumns(List<IDrillthroughHeader> headers) {
			List<JsonTabularHeader> columns = new ArrayList<JsonTabularHeader>();
			for (IDrillthroughHeader header : headers) {
				// Each header is converted with the flag set to true; the column order follows the
				// input.
				JsonTabularHeader column = JsonDrillthroughHeaderBuilder.convertFrom(header, true);
				columns.add(column);
			}
			return columns;
		}

	}
}
