package com.syvirel.pivot.mdx.impl;

import com.selsaren.concurrent.impl.FutureValue;
import com.selsaren.multiversion.IHeadInfo;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IFutureQueryResult;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.pivot.mdx.IExecutorStatementParser;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.meta.impl.MdxCubeUtil;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountedCompleter;

/**
 * Executes an MDX select given as text and returns its {@link MdxCellSet}.
 */
public class BasicSelectExecutor extends ASelectStatementExecutor<MdxCellSet> implements IExecutorStatementParser<MdxCellSet> {

	/**
	 * @param catalog the cubes the statement may read
	 * @param mdx the MDX select
	 * @param properties properties of the query (may be null)
	 */
	public BasicSelectExecutor(ICatalog catalog, String mdx, Properties properties) {
		super(catalog, null, mdx, properties);
	}

	/**
	 * @param catalog the cubes the statement may read
	 * @param mdx the MDX select
	 * @param properties properties of the query (may be null)
	 * @param statement the select, already parsed from the MDX text
	 */
	public BasicSelectExecutor(ICatalog catalog, String mdx, Properties properties, ISelectStatement statement) {
		super(catalog, statement, mdx, properties);
	}

	@Override
	public IMultiVersionActivePivot parseAndGetPivot() throws MdxException {
		// Parsed at most once. A statement given to the constructor is used as it is.
		if (statement == null) {
			statement = MdxParsingUtils.parseSelect(mdx);
		}
		return getPivot();
	}

	@Override
	public void execute() throws MdxException {
		// Parsing comes first because the cube is found by the name in the parsed FROM clause.
		executeAfterParse(parseAndGetPivot());
	}

	/**
	 * Executes the parsed statement on the head of the cube.
	 *
	 * @param pivot the cube {@link #parseAndGetPivot()} gave
	 */
	public void executeAfterParse(IMultiVersionActivePivot pivot) throws MdxException {
		executeOn(pivot.getHead());
	}

	/**
	 * Executes the parsed statement on the most recent of the heads of the cube.
	 *
	 * @param completer the task the execution belongs to
	 * @param heads the heads of the branches of the cube
	 * @return the result, complete
	 */
	public IFutureQueryResult<MdxCellSet> executeAfterParseAsync(CountedCompleter<?> completer,
			Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) throws MdxException {
		// Runs on the calling thread before returning, so the returned result is already complete.
		final IActivePivotVersion version = MdxCubeUtil.getMostRecentHead(heads);
		executeOn(version);
		// cellset is the field executeOn just set. The result also carries the version it was read
		// from.
		return new DoneResult(version, cellset);
	}

	@Override
	public MdxCellSet getResult() {
		return cellset;
	}

	/**
	 * The result of an execution that is over.
	 */
	protected static class DoneResult extends FutureValue<MdxCellSet> implements IFutureQueryResult<MdxCellSet> {

		protected final IActivePivotVersion version;

		protected DoneResult(IActivePivotVersion version, MdxCellSet result) {
			super(result);
			this.version = version;
		}

		@Override
		public IActivePivotVersion getPivot() {
			return version;
		}

		@Override
		public MdxCellSet getWithQueriesTimeLimit() throws QueryException {
			// The value already exists, so no time limit applies.
			return value;
		}

		@Override
		public void scheduleTimeout() {
			// over already: nothing to time out
		}
	}

}
