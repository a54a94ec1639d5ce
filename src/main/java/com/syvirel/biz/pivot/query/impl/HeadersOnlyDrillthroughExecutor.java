package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.query.UnsupportedQueryException;
import com.syvirel.pivot.mdx.impl.ADrillthroughExecutor;

import java.util.Collection;
import java.util.List;

/**
 * <p>
 * {@link ADrillthroughExecutor} implementations that only computes the drillthrough headers and returns them.
 */
public final class HeadersOnlyDrillthroughExecutor extends ADrillthroughExecutor<List<IDrillthroughHeader>> {

	/** The headers computed */
	protected List<IDrillthroughHeader> headers;
	
	/**
	 * <p>
	 * Instantiate a {@link HeadersOnlyDrillthroughExecutor}.
	 *
	 * @param catalog A provider of active pivots usable to execute the MDX query.
	 * @param mdxQuery A pivoted drillthrough query written using the MDX syntax
	 */
	public HeadersOnlyDrillthroughExecutor(ICatalog catalog, String mdxQuery) {
		// The third constructor argument is passed as null here.
		super(catalog, mdxQuery, null);
	}

	@Override
	protected List<IDrillthroughHeader> createResult(List<IDrillthroughHeader> headers, List<IDrillthroughRow> rows) {
		return headers;
	}
	
	/**
	 * Keeps the headers in a field as well as returning them, so doExecute can hand them back
	 * without computing rows. computeHeaders must therefore run before doExecute, or the result is
	 * null.
	 */
	@Override
	protected List<IDrillthroughHeader> computeHeaders(
			IActivePivotVersion pivot,
			Collection<String> drillthroughOptions,
			Collection<ILocation> headersLocations,
			ISubCubeProperties queriedSubCubeProperties) throws UnsupportedQueryException, QueryException {
		return headers = super.computeHeaders(pivot, drillthroughOptions, headersLocations, queriedSubCubeProperties);
	}
	
	/**
	 * Ignores the headers parameter and the row limits and returns the stored headers with no
	 * rows; no drillthrough rows are ever fetched.
	 */
	@Override
	protected List<IDrillthroughHeader> doExecute(IActivePivotVersion pivot, ILocation location, int maxResultsSize,
			int maxResultSetSize, Collection<String> drillthroughOptions, boolean reachedCellsLimit,
			ISubCubeProperties queryEnrichingDTO, boolean printHeaders, List<IDrillthroughHeader> headers,
			IDrillthroughProperties properties) throws UnsupportedQueryException, QueryException {
		return createResult(this.headers, null);
	}
	
}
