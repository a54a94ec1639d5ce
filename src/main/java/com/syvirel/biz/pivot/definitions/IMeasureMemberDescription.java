package com.syvirel.biz.pivot.definitions;

/**
 * Description of a measure member.
 */
public interface IMeasureMemberDescription extends IDescription {

	/** @return the name */
	String getName();

	/**
	 * @param name Name of the measure member definition.
	 */
	void setName(String name);

	/**
	 * @return true if the measure is visible in the cube explorer.
	 */
	Boolean isVisible();

	/**
	 * @param visible set the visible property of this measure.
	 */
	void setVisible(Boolean visible);

	/**
	 * @param folder the folder holding the measure.
	 */
	void setFolder(String folder);

	/**
	 * @return the folder holding the measure.
	 */
	String getFolder();

	/**
	 * @return the group this measure belongs to
	 */
	String getGroup();

	/**
	 * @param group the group this measure belongs to
	 */
	void setGroup(String group);

	/** @return formatter */
	String getFormatter();

	/** @param formatter */
	void setFormatter(String formatter);
}
