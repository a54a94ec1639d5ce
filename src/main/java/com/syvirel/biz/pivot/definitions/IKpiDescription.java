package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.util.regex.Pattern;

/**
 * Definition of a KPI. A KPI refers to three measures that define its value, its goal and its status. Status is a value
 * between -1 and 1. A situation is generally considered "compliant" if status is greater than or equal to 0. The
 * "Status" can be formatted as a graphic using 5 levels, shown in {@link KpiStatus}.
 * 
 */
public interface IKpiDescription extends IDescription, IMdxElementDescription, IClone<IKpiDescription> {

	/** Pattern for the "during" DSL language used to configure sliding aggregations */
	Pattern DURING_PATTERN = Pattern.compile(" *(\\d+) ?(\\w+) *", Pattern.CASE_INSENSITIVE);

	/** @return the human-friendly name of the KPI. A KPI is defined and uniquely identified by its name */
	@Override
	String getUniqueName();

	/** @return the measure group name */
	String getMeasureGroup();

	/** @return the name of the parent KPI in the hierarchy */
	String getParent();

	/**
	 * Returns the name of the measure to be used as the output of call to <code>KPIValue</code>.
	 * 
	 * @return KpiValue
	 */
	String getCaption();

	/** @return the description of the KPI */
	String getDescription();

	/**
	 * Returns the name of the Display Folder containing the KPI Measures in the Cube Explorer. When omitted in the
	 * definition of a KPI, UI elements that list the various KPI or KPI Measures should not display them in folders.
	 * 
	 * @return The name of a description folder.
	 */
	String getDisplayFolder();

	/** @return the MDX value used to weight the KPI with respect to other KPIs in the hierarchy */
	String getWeight();

	/** Define an expression containing the KPI Value */
	IKpiValueDescription getValue();

	/** @return a KpiGoal definition which calculates the goal for a KPI */
	IKpiGoalDescription getGoal();

	/** @return a KpiStatus definition which {@link IKpiExpression expression} defines the current status of the KPI */
	IKpiStatusDescription getStatus();

	/** Describe the trend of the KPI, i.e. comparison with the value in the last slice of the light filter */
	IKpiTrendDescription getTrend();

	/**
	 * define a slice of aggregation for trend evaluation for this KPI.
	 * 
	 * @return MDX expression to identify the aggregation slice that differs from the light filter using a DURING clause.
	 *         For instance: "DURING 1 MONTH".
	 * @see #DURING_PATTERN
	 */
	String getDuring();
}
