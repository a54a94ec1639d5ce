package com.syvirel.biz.pivot.context.drillthrough;

import com.syvirel.biz.pivot.IIntersectable;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnSetDescription;
import com.syvirel.fwk.ordering.IComparator;

import java.util.List;

/**
 * Drillthrough properties.
 * @see IContext
 *
 */
public interface IDrillthroughProperties extends IContextValue,IIntersectable<IDrillthroughProperties> {
	
	/**
	 * Default value for ignoreQueriedMeasure
	 */
	static final boolean DEFAULT_IGNORE_QUERIED_MEASURE = false;

	/**
	 * Behavior when running a drillthrough query
	 */
	static enum DrillthroughBehavior {
		/**
		 * No output behavior. Does not log a warning in case some columns should be ignored in the output
		 */
		SILENT,
		/**
		 * Output behavior when some rows will be ignored in the output of a drillthrough query. Logs a warning in case this happens
		 */
		WARN,
		/**
		 * Throws an exception when some columns should be ignored in the output of a drillthrough query
		 */
		THROW
	}
	
	/**
	 * Default behavior is no logging
	 */
	static final DrillthroughBehavior DEFAULT_BEHAVIOR = DrillthroughBehavior.SILENT ;
	
	/**
	 * Default unknown calculated columns behavior
	 */
	static final DrillthroughBehavior DEFAULT_UNKOWN_COLUMN_BEHAVIOR = DrillthroughBehavior.THROW ;

	/**
	 * @return the hidden columns
	 */
	List<String> getHiddenColumns();

	/**
	 * @return the headers comparator
	 */
	IComparator<String> getHeadersComparator();

	/**
	 * @return the calculated columns
	 */
	List<ICalculatedDrillthroughColumnDescription> getCalculatedColumns();
	
	/**
	 * @return the calculated column sets
	 */
	List<ICalculatedDrillthroughColumnSetDescription> getCalculatedColumnSets();

	/**
	 * @return the maximum number of rows allowed to be fetched
	 */
	Integer getMaxRows();
	
	/**
	 * @return Drillthrough behavior
	 */
	DrillthroughBehavior getBehavior();

	/**
	 * Defines a behavior if a column in the configuration does not
	 * match any field known.
	 * 
	 * @return Drillthrough behavior for an unknown column
	 */
	default DrillthroughBehavior getUnknownColumnBehavior() {
		// Unlike the general behavior, which defaults to SILENT, an unknown column fails the query
		// by default because this returns THROW. Implementations that do not override this method
		// therefore reject any configured column that matches no known field. Override it to
		// return WARN or SILENT when such columns should only be logged or dropped. The constant
		// keeps its misspelled name, so references to it must use that spelling. Changing its
		// value changes the default for every implementation that relies on this method, not only
		// for new ones.
		return DEFAULT_UNKOWN_COLUMN_BEHAVIOR;
	}
	
	/**
	 * @return ignore queried measures.
	 */
	Boolean getIgnoreQueriedMeasure();
	
	/**
	 * Clones the properties. The cloned instance can be used freely thereafter.
	 */
	@Override
	IDrillthroughProperties clone();

}
