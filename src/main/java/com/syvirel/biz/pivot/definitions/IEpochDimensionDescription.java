package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

/**
 * Description used when creating a custom EpochDimension implementation.
 * An EpochDimension is a virtual dimension that is not provided by users, but created internally to allow PivotedDatastore.
 */
public interface IEpochDimensionDescription extends IDescription, IClone<IEpochDimensionDescription> {

	/**
	 * Enable or disable the HYPERCUBLE mode.
	 * 
	 * @param enabled enable or disable the mode
	 */
	void setEnabled(Boolean enabled);

	/** @return true, if the mode is enabled and false otherwise */
	Boolean isEnabled();

	/**
	 * Set the EpochDimension level comparator.
	 * 
	 * @param levelComparator the key of the comparator plugin
	 */
	void setLevelComparator(String levelComparator);

	/**
	 * Return the key of the plugin used to compare the EpochDimension level.
	 * 
	 * @return the key of the plugin
	 */
	String getLevelComparator();

	/** @return the flag indicating whether the dimension is visible or not */
	Boolean isVisible();

	/**
	 * @param visible the flag indicating whether the dimension is visible or not
	 */
	void setVisible(Boolean visible);

	/** @return the folder */
	String getFolder();

	/**
	 * @param folder the folder
	 */
	void setFolder(String folder);

	/** @param measureGroups the list of associated measure groups */
	void setMeasureGroups(String measureGroups);

	/** @return measure groups */
	String getMeasureGroups();

	/**
	 * @return the levels formatter
	 */
	String getFormatter();

	/**
	 * Set the levels formatters
	 * 
	 * @param formatter the levels formatter
	 */
	void setFormatter(String formatter);

	/** {@inheritDoc} */
	@Override
	IEpochDimensionDescription clone();
}
