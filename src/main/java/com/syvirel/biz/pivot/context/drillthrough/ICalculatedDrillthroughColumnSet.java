package com.syvirel.biz.pivot.context.drillthrough;

import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.Collection;

/**
 * Interface for the IDrillthroughColumnSets.
 * 
 */
public interface ICalculatedDrillthroughColumnSet extends IExtendedPluginValue {

	/**
	 * Generator for a Collection of CalculatedDrillthroughColumns.
	 * 
	 * @param queryContext - the query context
	 * 
	 * @return the Collection of ICalculatedDrillthroughColumns
	 */
	Collection<ICalculatedDrillthroughColumnDescription> generate(IDrillthroughQueryContext queryContext);
}
