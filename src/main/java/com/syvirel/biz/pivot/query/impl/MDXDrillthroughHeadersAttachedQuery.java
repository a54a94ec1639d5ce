/*
 * Returns only the drillthrough headers that an MDX drillthrough query would produce, without
 * fetching its rows. execute builds a one-pivot catalog from the session and runs
 * HeadersOnlyDrillthroughExecutor, whose result is the header list it captured while computing
 * headers. Each header is then marshalled into a DrillthroughHeaderDTO with a shared adapter.
 * Blank MDX returns null, and any failure is wrapped in QueryException.
 */
package com.syvirel.biz.pivot.query.impl;

import com.selsaren.fwk.query.impl.ASyncAttachedQuery;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.dto.DrillthroughHeaderDTO;
import com.syvirel.biz.pivot.impl.ActivePivotSession;
import com.syvirel.biz.pivot.impl.jaxb.DrillthroughHeaderAdapter;
import com.syvirel.biz.pivot.query.IMDXDrillthroughHeadersQuery;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.IAttachedQuery;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.pivot.mdx.IExecutor;
import com.syvirel.pivot.mdx.UnknownMdxCubeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Attached query version of {@link IMDXDrillthroughHeadersQuery} to retrieve Drillthrough headers.
 */
@QuartetExtendedPluginValue(intf = IAttachedQuery.class, key = MDXDrillthroughHeadersAttachedQuery.PLUGIN_KEY)
public class MDXDrillthroughHeadersAttachedQuery extends ASyncAttachedQuery<List<DrillthroughHeaderDTO>, ActivePivotSession> {

	/** serialVersionUID */
	private static final long serialVersionUID = 2888168291354414385L;

	/**
	 * Registry Key
	 */
	public static final String PLUGIN_KEY = "MDX_DRILLTHROUGH_HEADERS";

	/** Query originating the attached query */
	protected final IMDXDrillthroughHeadersQuery query;

	/** Default {@link DrillthroughHeaderAdapter} */
	protected static final XmlAdapter<DrillthroughHeaderDTO, IDrillthroughHeader> DRILLTHROUGH_HEADER_ADAPTER = new DrillthroughHeaderAdapter();

	/**
	 * Constructor
	 *
	 * @param originatingQuery
	 * @param session
	 */
	public MDXDrillthroughHeadersAttachedQuery(IMDXDrillthroughHeadersQuery originatingQuery, ActivePivotSession session) {
		super(originatingQuery, session);
		query = originatingQuery;
	}

	@Override
	public List<DrillthroughHeaderDTO> execute() throws QueryException {
		// Null or empty MDX returns null, not an empty list.
		if (query.getContent() == null || query.getContent().length() == 0) {
			return null;
		}

		IMultiVersionActivePivot pivot = session.getMultiVersionActivePivot();
		try {
			// Create a catalog with the pivot
			final ICatalog catalog = Registry.create(ICatalog.class, new Object[] { "catalog", Collections.singletonMap(pivot.getId(), pivot) });
			// This executor's doExecute returns the headers saved by computeHeaders and passes
			// null for rows, so no drillthrough rows are produced.
			IExecutor<List<IDrillthroughHeader>> executor = new HeadersOnlyDrillthroughExecutor(catalog, query.getContent());
			executor.execute();
			List<IDrillthroughHeader> headers = executor.getResult();
			// Sized to the header count; the DTOs keep the headers' order, one DTO for each
			// header.
			List<DrillthroughHeaderDTO> result = new ArrayList<DrillthroughHeaderDTO>(headers.size());
			for (IDrillthroughHeader h : headers) {
				// XmlAdapter.marshal declares throws Exception, so anything it throws lands in the
				// generic catch below and is wrapped in QueryException.
				result.add(DRILLTHROUGH_HEADER_ADAPTER.marshal(h));
			}

			return result;
		} catch (UnknownMdxCubeException e) {
			throw new QueryException(query, e, "activepivot-server", "EXC_WRONG_CUBE", new Object[] { pivot.getId() });
		} catch (Exception e) {
			throw new QueryException(query, e);
		}

	}

	@Override
	public String getType() {
		// Same key string as MDXDrillthroughHeadersQuery, which is registered under IQuery, while
		// this class is registered under IAttachedQuery.
		return PLUGIN_KEY;
	}

}
