/*
 * Runs an MDX drillthrough on the server against the session's active pivot and returns headers,
 * rows and a row count in one DrillthroughResultDTO. execute wraps the pivot in a one-entry
 * catalog and runs a drillthrough executor over the query text. It then copies each header and row
 * from the rowset into plain DTOs. Blank MDX yields null, while an unknown cube and every other
 * failure come back as QueryException.
 */
package com.syvirel.biz.pivot.query.impl;

import com.selsaren.fwk.query.impl.ASyncAttachedQuery;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.dto.DrillthroughHeaderDTO;
import com.syvirel.biz.pivot.dto.DrillthroughResultDTO;
import com.syvirel.biz.pivot.dto.DrillthroughRowDTO;
import com.syvirel.biz.pivot.impl.ActivePivotSession;
import com.syvirel.biz.pivot.query.IMDXDrillthroughQuery;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.IAttachedQuery;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.pivot.mdx.UnknownMdxCubeException;
import com.syvirel.pivot.mdx.impl.BasicDrillthroughExecutor;
import com.syvirel.pivot.mdx.result.impl.MdxDrillthroughRowset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Attached query version of {@link MDXDrillthroughQuery}, representing the server-side
 * drillthrough execution on active pivot of the MDX query.
 * 
 */
@QuartetExtendedPluginValue(intf = IAttachedQuery.class, key = MdxDrillthroughAttachedQuery.PLUGIN_KEY)
public class MdxDrillthroughAttachedQuery extends ASyncAttachedQuery<DrillthroughResultDTO, ActivePivotSession> {

	/** serialVersionUID */
	private static final long serialVersionUID = 2907160466132497503L;

	/**
	 * Registry Key
	 */
	public static final String PLUGIN_KEY = "MDX_DRILLTHROUGH";

	/** Query originating the attached query */
	protected final IMDXDrillthroughQuery query;

	/**
	 * Constructor
	 * 
	 * @param originatingQuery
	 * @param session
	 */
	public MdxDrillthroughAttachedQuery(IMDXDrillthroughQuery originatingQuery, ActivePivotSession session) {
		super(originatingQuery, session);

		this.query = originatingQuery;
	}

	@Override
	public DrillthroughResultDTO execute() throws QueryException {

		// Null or empty MDX skips the whole drillthrough and falls through to return null.
		if (query.getContent() != null && query.getContent().length() > 0) {

			IMultiVersionActivePivot pivot = session.getMultiVersionActivePivot();

			try {

				// Create a catalog with the pivot
				final ICatalog catalog = Registry.create(ICatalog.class, new Object[] { "catalog", Collections.singletonMap(pivot.getId(), pivot) });

				BasicDrillthroughExecutor executor = new BasicDrillthroughExecutor(catalog, query.getContent(), null);

				executor.execute();

				// The executor's result is cast to MdxDrillthroughRowset; any other result type
				// fails with ClassCastException, which the generic catch wraps in QueryException.
				MdxDrillthroughRowset dtRowSet = (MdxDrillthroughRowset) executor.getResult();

				List<DrillthroughHeaderDTO> headers = new ArrayList<DrillthroughHeaderDTO>();
				// Each header becomes a DTO built from its name, caption, visibility and type, in
				// rowset order.
				for (IDrillthroughHeader header : dtRowSet.getHeaders()) {
					headers.add(new DrillthroughHeaderDTO(header.getName(), header.getCaption(), header.isVisible(), header.getType()));
				}

				List<DrillthroughRowDTO> rows = new ArrayList<DrillthroughRowDTO>();

				// A null row collection leaves the row list empty, so a successful result always
				// holds a non-null rows list.
				if (dtRowSet.getRows() != null) {
					for (IDrillthroughRow row : dtRowSet.getRows()) {
						rows.add(new DrillthroughRowDTO(row.getOrdinal(), row.getContent()));
					}
				}

				// The row count comes from the rowset itself, not from rows.size().
				return new DrillthroughResultDTO(headers, rows, dtRowSet.getRowCount());
			} catch (UnknownMdxCubeException e) {
				// Raised with this session's pivot id as the argument to the activepivot-server
				// EXC_WRONG_CUBE error.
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
