package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughProperties;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.query.impl.DrillthroughHeadersQuery;
import com.syvirel.biz.pivot.query.impl.DrillthroughQuery;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.query.UnsupportedQueryException;
import com.syvirel.pivot.mdx.IExecutorStatementParser;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.MdxEvaluator;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.MdxCube;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IDrillthroughStatement;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.IStatement;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Executes an MDX drillthrough: the select of the statement designates one cell (each axis and
 * the slicer hold at most one tuple); the rows of the facts behind that cell are read through the
 * cube's own drillthrough queries, from the first row asked for and up to the maximum of rows.
 * Subclasses turn the headers and rows into their result.
 *
 * @param <R> the type of the result
 */
public abstract class ADrillthroughExecutor<R> implements IExecutorStatementParser<R> {

	protected final ICatalog catalog;

	protected final String mdx;

	protected final Properties properties;

	/** The statement, null until parsed. */
	protected IDrillthroughStatement statement;

	/** The headers of the last execution. */
	protected List<IDrillthroughHeader> drillthroughHeaders;

	/** The result of the last execution. */
	protected R result;

	/**
	 * @param catalog the cubes the statement may read
	 * @param mdx the MDX drillthrough
	 * @param properties properties of the query (may be null)
	 */
	public ADrillthroughExecutor(ICatalog catalog, String mdx, Properties properties) {
		this(catalog, null, mdx, properties);
	}

	/**
	 * @param catalog the cubes the statement may read
	 * @param statement the parsed statement (null to parse the MDX text)
	 * @param mdx the MDX drillthrough
	 * @param properties properties of the query (may be null)
	 */
	public ADrillthroughExecutor(ICatalog catalog, IDrillthroughStatement statement, String mdx, Properties properties) {
		this.catalog = catalog;
		this.statement = statement;
		this.mdx = mdx;
		this.properties = properties;
	}

	@Override
	public IMultiVersionActivePivot parseAndGetPivot() throws MdxException {
		// The statement is parsed only when none was given. Later calls reuse it.
		if (statement == null) {
			final IStatement s = MdxParsingUtils.parseMDX(mdx);
			// The type is checked before the cast, so any other statement gives an MdxException
			// instead of a ClassCastException.
			if (s.getType() != IStatement.StatementType.DRILLTHROUGH) {
				throw new MdxException("Not a drillthrough statement: " + mdx);
			}
			statement = (IDrillthroughStatement) s;
		}
		// The cube is the one named in the FROM clause of the inner select.
		return MdxUtil.getPivot(catalog, statement.getSelect().getFromClause().getCube());
	}

	@Override
	public void execute() throws MdxException {
		// A plain execution drills the head version.
		executeOn(parseAndGetPivot().getHead());
	}

	/**
	 * Executes the statement on a version of its cube.
	 *
	 * @param version the version
	 * @throws MdxException if the select designates no single cell of the cube, or the cube
	 *         refuses the query
	 */
	public void executeOn(IActivePivotVersion version) throws MdxException {
		final ISelectStatement select = statement.getSelect();
		final MdxCube cube = new MdxCube(version);
		// The select must be resolved against this version's cube before any of its expressions
		// are evaluated.
		new SelectStatementResolver(cube, properties).resolve(select);
		final IMdxContext ctx = cube.getMdxContext();
		// A drillthrough only locates a cell, so any expression that needs a cell value fails.
		// Invalid members are ignored when there is no context or the context says so.
		final MdxEvaluator evaluator = new MdxEvaluator(cube, (l, m) -> {
			throw new MdxException("A drillthrough reads no cell");
		}, ctx == null || MdxContextUtil.getIgnoreInvalidMembers(ctx));

		// The cell: default members, then the slicer, then the axes
		IMdxMember[] coords = evaluator.defaultMembers();
		boolean empty = false;
		final List<IAxisSpecification> specs = new ArrayList<>(select.getAxes());
		if (select.getSlicerAxis() != null) {
			// The slicer goes first, so an axis member on the same hierarchy overrides the slicer
			// member.
			specs.add(0, select.getSlicerAxis());
		}
		for (IAxisSpecification spec : specs) {
			final IIndexedSet set = evaluator.evaluateSet(spec.getExpression());
			// More than one position would designate several cells.
			if (set.size() > 1) {
				throw new MdxException("A drillthrough designates one cell, the axis " + spec.getName() + " has " + set.size()
						+ " positions");
			}
			// An empty axis designates no cell. The remaining axes are still evaluated, so a
			// second axis with several positions is still rejected.
			if (set.size() == 0) {
				empty = true;
			} else {
				coords = MdxEvaluator.override(coords, set.get(0));
			}
		}
		// This runs after all overrides, so a calculated default member replaced by an axis or
		// slicer member is accepted.
		for (IMdxMember m : coords) {
			if (m instanceof IMdxFormulaMember) {
				throw new MdxException("The calculated member " + m.getUniqueName() + " can not be drilled through");
			}
		}
		// A null location means the coordinates do not form a cell of the cube.
		final ILocation location = MdxEvaluator.toLocation(coords);
		if (location == null) {
			throw new MdxException("The cell of the drillthrough " + mdx + " is not a cell of the cube " + cube.getName());
		}
		// The name of the first coordinate is passed as the single measure drilled.
		final Collection<String> measures = Collections.singletonList(coords[0].getName());
		final ISubCubeProperties subCube = version.getContext() == null ? null : version.getContext().get(ISubCubeProperties.class);
		final IDrillthroughProperties dtProps = version.getContext() == null ? null
				: version.getContext().get(IDrillthroughProperties.class);
		// A negative maximum in the statement means none was given, and the context's default
		// applies. A maximum of 0 from the statement is kept.
		final int maxRows = statement.getMaxRows() >= 0 ? statement.getMaxRows() : DrillthroughProperties.getMaxRowsWithDefault(dtProps);
		final int firstRow = statement.getFirstRow();
		try {
			// This result carries all the headers; the RETURN clause is not applied to them.
			if (empty) {
				result = createEmptyResult(version, location, firstRow, maxRows, measures, true, subCube, true);
				return;
			}
			// This must run before doExecute, because it fills drillthroughHeaders, which project
			// relies on.
			final List<IDrillthroughHeader> headers = computeHeaders(version, measures, Collections.singletonList(location), subCube);
			result = doExecute(version, location, firstRow, maxRows, measures, true, subCube, true, returnedHeaders(headers),
					dtProps);
		} catch (QueryException e) {
			throw new MdxException("The cube " + cube.getName() + " did not give the rows of the drillthrough: " + e.getMessage(), e);
		}
	}

	/**
	 * @param headers all the headers
	 * @return the headers the RETURN clause names, in its order (all of them without RETURN)
	 * @throws MdxException if RETURN names a column the drillthrough does not have
	 */
	protected List<IDrillthroughHeader> returnedHeaders(List<IDrillthroughHeader> headers) throws MdxException {
		if (statement.getReturnAttributes().isEmpty()) {
			return headers;
		}
		final List<IDrillthroughHeader> result = new ArrayList<>();
		for (IExpression e : statement.getReturnAttributes()) {
			// The column name is the last part of an identifier, so [A].[Col] gives "Col". It is
			// matched exactly and case-sensitively, and the first header with that name wins. A
			// name given twice gives the column twice.
			final String name = e instanceof ICompoundIdentifier
					? ((ICompoundIdentifier) e).getParts().get(((ICompoundIdentifier) e).getParts().size() - 1)
					: e instanceof Literal ? String.valueOf(((Literal) e).getValue()) : e.toString();
			IDrillthroughHeader found = null;
			for (IDrillthroughHeader h : headers) {
				if (h.getName().equals(name)) {
					found = h;
					break;
				}
			}
			if (found == null) {
				throw new MdxException("The drillthrough has no column " + name);
			}
			result.add(found);
		}
		return result;
	}

	/**
	 * Reads the headers of the drillthrough through the cube's drillthrough headers query.
	 *
	 * @param pivot the version of the cube
	 * @param drillthroughOptions the measures drilled
	 * @param headersLocations the locations drilled
	 * @param queriedSubCubeProperties the restrictions of the cube (carried by its context)
	 * @return the headers
	 */
	protected List<IDrillthroughHeader> computeHeaders(IActivePivotVersion pivot, Collection<String> drillthroughOptions,
			Collection<ILocation> headersLocations, ISubCubeProperties queriedSubCubeProperties)
			throws UnsupportedQueryException, QueryException {
		// The field keeps the full headers so that project can map the returned columns to
		// positions in the rows.
		drillthroughHeaders = pivot.execute(new DrillthroughHeadersQuery(drillthroughOptions, headersLocations));
		return drillthroughHeaders;
	}

	/**
	 * Reads the rows through the cube's drillthrough query and builds the result.
	 *
	 * @param pivot the version of the cube
	 * @param location the location drilled
	 * @param firstRow index of the first row
	 * @param maxRows the maximum of rows (negative for no maximum)
	 * @param measures the measures drilled
	 * @param formatted true for formatted values
	 * @param subCube the restrictions of the cube (carried by its context)
	 * @param isRealTime true when the rows are read on the head
	 * @param visibleDrillthroughHeaders the columns to return
	 * @param drillthroughProperties the drillthrough settings of the context
	 * @return the result
	 */
	protected R doExecute(IActivePivotVersion pivot, ILocation location, int firstRow, int maxRows, Collection<String> measures,
			boolean formatted, ISubCubeProperties subCube, boolean isRealTime, List<IDrillthroughHeader> visibleDrillthroughHeaders,
			IDrillthroughProperties drillthroughProperties) throws UnsupportedQueryException, QueryException {
		final List<IDrillthroughRow> rows = pivot.execute(new DrillthroughQuery(mdx, pivot.getId(),
				Collections.singletonList(location), measures, null, formatted, firstRow, maxRows));
		return createResult(visibleDrillthroughHeaders, project(rows, visibleDrillthroughHeaders));
	}

	/** Keeps, in each row, the columns of the visible headers, in their order. */
	protected List<IDrillthroughRow> project(List<IDrillthroughRow> rows, List<IDrillthroughHeader> visible) {
		// The same list instance means there was no RETURN clause, so the rows are kept as read.
		// Null rows pass through.
		if (rows == null || drillthroughHeaders == null || visible == drillthroughHeaders) {
			return rows;
		}
		final int[] columns = new int[visible.size()];
		for (int i = 0; i < columns.length; i++) {
			// The visible headers are taken from drillthroughHeaders, so each one is found.
			columns[i] = drillthroughHeaders.indexOf(visible.get(i));
		}
		final List<IDrillthroughRow> result = new ArrayList<>(rows.size());
		for (final IDrillthroughRow row : rows) {
			final Object[] content = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				content[i] = row.getContent()[columns[i]];
			}
			// The projected row keeps the original ordinal, and getContent returns the same array
			// each time.
			result.add(new IDrillthroughRow() {
				@Override
				public int getOrdinal() {
					return row.getOrdinal();
				}

				@Override
				public Object[] getContent() {
					return content;
				}
			});
		}
		return result;
	}

	/**
	 * Builds the result of a drillthrough whose select designates no cell: no row.
	 */
	protected R createEmptyResult(IActivePivotVersion pivot, ILocation location, int firstRow, int maxRows,
			Collection<String> measures, boolean formatted, ISubCubeProperties subCube, boolean isRealTime)
			throws UnsupportedQueryException, QueryException {
		// The headers are still read, so the empty result carries its columns.
		return createResult(computeHeaders(pivot, measures, Collections.singletonList(location), subCube),
				new ArrayList<IDrillthroughRow>());
	}

	/**
	 * @param headers the headers of the columns
	 * @param rows the rows (null when not read)
	 * @return the result
	 */
	protected abstract R createResult(List<IDrillthroughHeader> headers, List<IDrillthroughRow> rows);

	@Override
	public R getResult() {
		// Null until an execution has set a result.
		return result;
	}

	/** @return the parsed statement */
	public IDrillthroughStatement getStatement() {
		return statement;
	}

}
