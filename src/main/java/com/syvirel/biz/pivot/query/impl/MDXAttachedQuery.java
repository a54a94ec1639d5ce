/*
 * Runs an MDX select on the server against the session's active pivot and returns the result as a
 * CellSetDTO. execute wraps that single pivot in a one-entry catalog and runs a select executor
 * over the query text. It then converts the cell set, honouring the query's cells-only flag.
 * Failures come back as QueryException, with a cube-specific error when the MDX names an unknown
 * cube.
 */
package com.syvirel.biz.pivot.query.impl;

import com.selsaren.fwk.query.impl.ASyncAttachedQuery;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.dto.CellSetDTO;
import com.syvirel.biz.pivot.impl.ActivePivotSession;
import com.syvirel.biz.pivot.query.IMDXQuery;
import com.syvirel.biz.pivot.streaming.impl.MdxStreamHelper;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.IAttachedQuery;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.pivot.mdx.UnknownMdxCubeException;
import com.syvirel.pivot.mdx.impl.BasicSelectExecutor;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;

import java.util.Collections;

/**
 * Attached query version of {@link MDXQuery}, representing the server-side execution on
 * active pivot of the MDX query
 */
@QuartetExtendedPluginValue(intf = IAttachedQuery.class, key = MDXAttachedQuery.PLUGIN_KEY)
public class MDXAttachedQuery extends ASyncAttachedQuery<CellSetDTO, ActivePivotSession> {

	/** serialVersionUID */
	private static final long serialVersionUID = 6935055522107539960L;

	/** PLUGIN_KEY */
	public static final String PLUGIN_KEY = "MDX";

	/** Query originating the attached query */
	protected final IMDXQuery query;

	/**
	 * Constructor
	 *
	 * @param originatingQuery
	 * @param session
	 */
	public MDXAttachedQuery(IMDXQuery originatingQuery, ActivePivotSession session) {
		super(originatingQuery, session);
		// Kept in a field typed as IMDXQuery so execute can call getContent and getCellsOnly
		// directly.
		query = originatingQuery;
	}

	@Override
	public CellSetDTO execute() throws QueryException {
		// Null or empty MDX skips execution entirely, and the method returns null instead of
		// throwing.
		if (query.getContent() != null && query.getContent().length() > 0) {

			// Fetched outside the try so the unknown-cube catch can report this pivot's id.
			IMultiVersionActivePivot pivot = session.getMultiVersionActivePivot();
			try {

				// Create a catalog with the pivot
				final ICatalog catalog = Registry.create(ICatalog.class, new Object[] { "catalog", Collections.singletonMap(pivot.getId(), pivot) });
				BasicSelectExecutor executor = new BasicSelectExecutor(catalog, query.getContent(), null);
				executor.execute();
				MdxCellSet cellSet = executor.getResult();
				return MdxStreamHelper.convertToCellSetDTO(cellSet, query.getCellsOnly());

			} catch (UnknownMdxCubeException e) {
				// This catch must come before the generic one; Java rejects the reverse order
				// because the specific catch would be unreachable.
				throw new QueryException(query, e, "activepivot-server", "EXC_WRONG_CUBE", new Object[] { pivot.getId() });
			} catch (Exception e) {
				throw new QueryException(query, e);
			}

		}

		return null;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

}
