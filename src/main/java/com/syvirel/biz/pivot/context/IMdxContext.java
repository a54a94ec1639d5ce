package com.syvirel.biz.pivot.context;

import com.syvirel.biz.pivot.IIntersectable;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.INamedSetDescription;

import java.util.List;
import java.util.Map;

/**
 * Context value for MDX processing. MDX specific values can be defined like named sets, calculation members or KPIs
 * 
 *
 */
public interface IMdxContext extends IContextValue, Map<String, String>, IIntersectable<IMdxContext> {

	/**
	 * key for disabling/enabling feature light cross join.
	 */
	public static final String LIGHTCROSSJOIN = "lightcrossjoin";
	/**
	 * Light cross join is on unless the context sets it otherwise.
	 */
	public static final boolean LIGHTCROSSJOIN_DEFAULT = true;
	
	/**
	 * key for disabling/enabling feature custom formatters
	 */
	public static final String FORMATTERS = "formatters";
	
	/**
	 * attribute for the custom formatters
	 */
	public static final String FORMATTER_PATTERN = "pattern";
    /**
     * Attribute naming the formatter plugin, read alongside FORMATTER_PATTERN under the FORMATTERS
     * key.
     */
    public static final String FORMATTER_PLUGIN = "plugin";
	
	/**
	 * key for disabling/enabling feature member names path style
	 */
	public static final String MEMBER_NAME_PATH_STYLE = "memberNamePathStyle";
	/**
	 * Member name path style is on unless set otherwise.
	 */
	public static final boolean MEMBER_NAME_PATH_STYLE_DEFAULT = true;
	
	/**
	 * key for lists of calculated members, named sets or KPIs
	 */
	public static final String SET = "set";
	/**
	 * Attribute holding the name of a calculated member, named set or KPI in the lists keyed by
	 * SET, MEMBER or KPI.
	 */
	public static final String NAME ="name";
	/**
	 * Attribute holding the MDX expression of that entry.
	 */
	public static final String EXPRESSION ="expression";
	/**
	 * List key for calculated members, paired with NAME and EXPRESSION.
	 */
	public static final String MEMBER = "member";
	/**
	 * List key for KPIs, read back through getKpis and getKpi.
	 */
	public static final String KPI = "kpi";	
	
	/**
	 * key for default members
	 */
	public static final String DEFAULT_MEMBERS = "defaultmembers";
	
	/**
	 * key for measure aliases. Aliases can be defined using a comma separated list: Canal[Catalogue] -> MyCanal, Canal[Direct] -> MyCanal, etc.. 
	 */
	public static final String MEASURE_ALIASES = "measureAliases";
	
	/**
	 * key for axis number limit
	 */
	public static final String AXIS_POSITION_LIMIT = "axispositionlimit";
	
	/**
	 * key for result size limit
	 */
	public static final String RESULT_LIMIT = "resultlimit";
	
	/**
	 * keys for case sensitiveness.
	 */
	public static final String CASE_SENSITIVE = "casesensitive";
	/**
	 * Matching is case sensitive unless the context turns it off.
	 */
	public static final boolean CASE_SENSITIVE_DEFAULT = true;
	
	/**
	 * Key deciding whether members that cannot be resolved are skipped instead of failing the
	 * query.
	 */
	public static final String IGNORE_INVALID_MEMBERS = "ignoreinvalidmembers";
	/**
	 * Unresolvable members are ignored unless set otherwise.
	 */
	public static final boolean IGNORE_INVALID_MEMBERS_DEFAULT = true;
	
	/**
	 * Key for aggressive formula evaluation, read through getAggressiveFormulaEvaluation.
	 */
	public static final String AGGRESSIVE_FORMULA_EVALUATION = "aggressiveFormulaEvaluation";
	/**
	 * Aggressive evaluation is on unless set otherwise.
	 */
	public static final boolean AGGRESSIVE_FORMULA_EVALUATION_DEFAULT = true;

	/**
	 * Key to hide some grand totals.
	 */
	public static final String HIDDEN_GRAND_TOTALS = "hiddengrandtotals";
	/**
	 * Key for subtotals to hide; getHiddenSubtotals returns them as level names, while hidden
	 * grand totals come back as int positions.
	 */
	public static final String HIDDEN_SUBTOTALS = "hiddensubtotals";
	
	/**
	 * Flag for hiding the Epoch dimension
	 */
	public static final String DISABLE_EPOCH_DIMENSION = "disableepochdimension";
	/**
	 * The epoch dimension stays visible unless set otherwise.
	 */
	public static final boolean DISABLE_EPOCH_DIMENSION_DEFAULT = false;

	/**
	 * Flag for the formatter plugin
	 */
	public static final String CUBE_FORMATTER_DEFAULT = "MDX_CONTEXT";
	/**
	 * Key under which the cube formatter plugin is chosen; CUBE_FORMATTER_DEFAULT is the value
	 * used when none is given.
	 */
	public static final String CUBE_FORMATTER_PLUGIN_KEY = "cubeFormatter";


	/**
	 * Flag for Bypassing MDX compilation
	 */
	public static final String DISABLE_MDX_COMPILATION = "disablemdxcompilation";
	/**
	 * MDX compilation runs unless this is set to true.
	 */
	public static final boolean DISABLE_MDX_COMPILATION_DEFAULT = false;
	
	
	/**
	 * Getter for light cross join.
	 * 
	 * @return true if the pivot engine should use light cross join, false otherwise.
	 */
	public Boolean getLightCrossJoinEnabled();

	/**
	 * Custom formatters keyed by name; each entry uses the FORMATTER_PATTERN and FORMATTER_PLUGIN
	 * attributes.
	 */
	public Map<String, String> getFormatters();

	
	/**
	 * Getter for member path style.
	 * 
	 * @return true if the function Name for dimensions hierarchies and levels in MDX queries
	 * will be of type .[GeographyDimensionPath] for GEOGRAPHY Dimension or false if 
	 * not .
	 */
	public Boolean getMemberNamePathStyleEnabled();
	
	/**
	 * Provides default members to use for the given level.
	 * for example [Equity].[AAPL_NASDAQ]
	 * 
	 * @return the default tuple to use
	 */
	public Map<String, List<String>> getDefaultMembers();
	
	/**
	 * key for measure aliases. Aliases can be defined using a comma separated list: Canal[Catalogue] -> MyCanal, Canal[Direct] -> MyCanal, etc.. 
	 */
	public Map<String, String> getMeasureAliases();
	
	/**
	 * @return axis number limit
	 */
	public Integer getAxisPositionLimit();
	
	/**
	 * @return result size limit
	 */
	public Integer getResultLimit();
	
	/**
	 * @return case sensitive
	 */
	public Boolean getCaseSensitive();
	
	/**
	 * @return ignore invalid members
	 */
	public Boolean getIgnoreInvalidMembers();

	/**
	 * @return whether this formula should be aggressively evaluated or not.
	 */
	public Boolean getAggressiveFormulaEvaluation();

	/**
	 * @return grand total levels to be hidden.
	 */
	public int[] getHiddenGrandTotals();
	/**
	 * @return subtotal levels to be hidden.
	 */
	public List<String> getHiddenSubtotals();
	
	/**
	 * @return whether the epoch dimension should be disabled
	 */
	public Boolean getDisableEpochDimension();

	/**
	 * 
	 * @return the Formatter plugin name
	 */
	public String getCubeFormatter();

	/**
	 * 
	 * @return whether Mdx Compilation should be bypassed
	 */
	public Boolean getDisableMdxCompilation();

	/**
	 * Defined calculated members in this context
	 * @return a list of {@link ICalculatedMemberDescription} describing calculated members defined in this context.
	 */
	public List<ICalculatedMemberDescription> getCalculatedMembers();
	
	/**
	 * Defined named sets in this context
	 * @return a list of {@link INamedSetDescription} describing named sets defined in this context.
	 */
	public List<INamedSetDescription> getNamedSets();
	
	/**
	 * Properties kept in the map that none of the typed getters read.
	 */
	public Map<String, String> getAdditionalProperties();
	
	/**
	 * KPIs defined in this context, built from the KPI list key.
	 */
	public List<IKpiDescription> getKpis();
	
	/**
	 * Looks up one KPI by its NAME attribute.
	 */
	public IKpiDescription getKpi(String name);
	
}
