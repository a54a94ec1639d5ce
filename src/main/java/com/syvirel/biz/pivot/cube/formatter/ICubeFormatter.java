package com.syvirel.biz.pivot.cube.formatter;

import com.syvirel.fwk.format.IFormatter;

import java.util.Locale;
import java.util.Map;

/**
 * Interface used to manipulate every aspect of formatting in MDX Queries.
 *
 */
public interface ICubeFormatter {

	/**
	 * Gets the dimension caption.
	 * @param dimension The dimension name.
	 * @return The dimension caption or <code>null</code> is the name is not managed.
	 */
	String getDimensionCaption(String dimension);

	/**
	 * Gets the hierarchy caption
	 * @param dimension The dimension name.
	 * @param hierarchy The hierarchy name.
	 * @return the hierarchy caption or <code>null</code> is the names are not managed.
	 */
	String getHierarchyCaption(String dimension, String hierarchy);

	/**
	 * Gets the level caption.
	 * @param dimension The dimension name.
	 * @param hierarchy The hierarchy name.
	 * @param level The level name.
	 * @return The level caption or <code>null</code> is the names are not managed.
	 */
	String getLevelCaption(String dimension, String hierarchy, String level);

	/**
	 * Gets the measure group caption.
	 * @param measureGroupName The measure group name.
	 * @return The measure group caption or <code>null</code> is the name is not managed.
	 */
	String getMeasureGroupCaption(String measureGroupName);

	/**
	 * Gets the cube caption.
	 * @return the cube caption.
	 */
	String getCubeCaption();
	
	/**
	 * Get the caption of the drillthrough action
	 * @param measureGroupName The measure group name
	 * @return The drillthrough caption for given measure group
	 * or fallback on default one
	 */
	String getDrillthoughCaption(String measureGroupName);

	/**
	 * Gets measure captions map
	 * @return the map of measure captions
	 */
	Map<String, String> getMeasureCaptions();

	/**
	 * Gets a caption for a calculated member
	 * @param dimensionName the dimension of the calculated member
	 * @param hierarchyName the hierarchy of the calculated member
	 * @param levelName the level of the calculated member
	 * @param memberName the calculated member
	 * @return a caption for the calculated member
	 */
	String getCalculatedMemberCaption(String dimensionName, String hierarchyName, String levelName, String memberName);

	/**
	 * Get a caption for the given folder.
	 * @param folder the folder to convert in caption
	 * @return the caption of the given folder
	 */
	String getFolderCaption(String folder);
	
	/**
	 * Get a caption for the given set
	 * @param set the set to convert in caption
	 * @return the caption of the given set.
	 */
	String getSetCaption(String set);
	
	/**
	 * Get a caption for the given kpi
	 * @param kpi the kpi to convert in caption
	 * @return The caption of the given kpi.
	 */
	String getKpiCaption(String kpi);
	
	/**
	 * Gets a formatter
	 * @param name The name of the formatter to retrieve.
	 * @return The formatter.
	 */
	IFormatter getFormatter(String name);
	
	/**
	 * Gets all the formatters.
	 * @return The formatters.
	 */
	Map<String, IFormatter> getFormatters();
	
	
	/**
	 * Get a description for the given mdx query
	 * @param query the given mdx query which needs a description
	 * @return a description for the given query
	 */
	String getDescription(String query);

	/**
	 * @return The {@link Locale} used by this formatter.
	 */
	Locale getLocale();
}
