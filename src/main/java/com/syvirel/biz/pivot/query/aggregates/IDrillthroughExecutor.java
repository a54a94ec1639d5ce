package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.ILocationInterpreter;
import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.Collection;
import java.util.List;

/**
 * Plugin interface for a drillthrough executor on an ActivePivot instance.
 * 
 */
public interface IDrillthroughExecutor extends IExtendedPluginValue {

	/** Name value of the default plugin */
	public static final String DEFAULT_PLUGIN_KEY = "BASE";

	/**
	 * 
	 * Executes a Drillthrough query
	 * 
	 * @param query
	 *            the query to retrieve underlying entries of a distant point (or points) location in the target Active
	 *            Pivot
	 * @return The corresponding rows
	 * @throws QuartetRuntimeException
	 *             in case of complete failure of the {@link IDrillthroughQuery drillthrough query}.
	 */
	List<Object[]> execute(IDrillthroughQuery query);

	/**
	 * Executes a Drillthrough query with prepared headers
	 *
	 * @param headers
	 *            prepared headers
	 * 
	 * @param query
	 *            the query to retrieve underlying entries of a distant point (or points) location in the target Active
	 *            Pivot
	 * @return The corresponding rows
	 * @throws QuartetRuntimeException
	 *             in case of complete failure of the {@link IDrillthroughQuery drillthrough query}.
	 */
	List<Object[]> execute(final List<IDrillthroughHeader> headers, IDrillthroughQuery query);

	/**
	 * @param locations
	 *            the collection of wildcard locations potentially matching several columns for which headers need to be
	 *            retrieved columns. headers need to be retrieved should be in include sense.
	 * @param measures
	 *            the selected measures
	 * @param isLeaf
	 *            if true will only extract leaf measures.
	 * @return the computed {@link IDrillthroughHeader headers} for a given measure
	 */
	List<IDrillthroughHeader> executeHeaders(Collection<ILocation> locations, Collection<String> measures, boolean isLeaf);

	/**
	 * @return location interprets
	 */
	ILocationInterpreter getLocationInterpreter();

}
