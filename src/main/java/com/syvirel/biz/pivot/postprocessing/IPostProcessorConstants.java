/*
 * Groups string constants for post-processor plugins: upper-case plugin keys, each followed by the
 * camel-case parameter names for that plugin. Some parameter names reuse the same string value
 * across plugins.
 */
package com.syvirel.biz.pivot.postprocessing;

/**
 * Useful post-processor keys.
 *
 */
public interface IPostProcessorConstants {

	/**
	 * These three dynamic aggregation names have the same values as the matching leaf count names,
	 * so one properties entry matches either constant.
	 */
	static final public String DYNAMIC_AGGREGATION_PARAM_LEAF_LEVELS = "leafLevels";
	
	static final public String DYNAMIC_AGGREGATION_PARAM_DATA_TYPE = "dataType";

	static final public String DYNAMIC_AGGREGATION_PARAM_AGGREGATION_FUNCTION = "aggregationFunction";

	/**
	 * Plugin key constants are upper case with underscores, unlike the parameter keys.
	 */
	static final public String ARITHMETIC_FORMULA_PLUGIN_KEY = "ARITHMETIC_FORMULA";
	
	static final public String ARITHMETIC_FORMULA_PARAM_FORMULA = "formula";

	static final public String LEAF_COUNT_PLUGIN_KEY = "LEAF_COUNT";
	
	static final public String LEAF_COUNT_PARAM_LEAF_LEVELS = "leafLevels";
	
	static final public String LEAF_COUNT_PARAM_DATA_TYPE = "dataType";
	
	static final public String LEAF_COUNT_PARAM_AGGREGATION_FUNCTION = "aggregationFunction";
	
	static final public String LEAF_COUNT_PARAM_SKIP_DATAMEMBERS = "skipDataMembers";

	static final public String LOOK_UP_PLUGIN_KEY = "LOOK_UP";
	
	static final public String LOOK_UP_PARAM_PARAMETER_ID = "parameterId";

	static final public String PERCENT_OF_PARENT_PLUGIN_KEY = "PERCENT_OF_PARENT";
	
	static final public String PERCENT_OF_PARENT_PARAM_HIERARCHY = "hierarchy";
	
	/**
	 * Percent of parent and percent of member both use "measure" as a parameter key.
	 */
	static final public String PERCENT_OF_PARENT_PARAM_MEASURE = "measure";
	
	static final public String PERCENT_OF_MEMBER_PLUGIN_KEY = "PERCENT_OF_MEMBER";
	
	static final public String PERCENT_OF_MEMBER_PARAM_MEMBER = "member";
	
	static final public String PERCENT_OF_MEMBER_PARAM_MEASURE = "measure";
	
}
