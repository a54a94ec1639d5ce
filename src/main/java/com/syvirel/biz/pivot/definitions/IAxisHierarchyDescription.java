package com.syvirel.biz.pivot.definitions;

import java.util.List;

/**
 * Description for a hierarchy.
 * 
 */
public interface IAxisHierarchyDescription extends IPluginDefinition {

	/** @return name */
	String getName();

	/**
	 * @param name to set
	 */
	void setName(String name);

	/** @return true if hierarchy has All members, false otherwise. {@code null} if it is not set */
	Boolean isAllMembersEnabled();

	/**
	 * @param hasAllMembers true if hierarchy has All members, false otherwise
	 */
	void setAllMembersEnabled(Boolean hasAllMembers);

	/** @return true if hierarchy is Factless, false otherwise */
	Boolean isFactless();

	/**
	 * @param isFactless true if hierarchy is Factless, false otherwise
	 */
	void setFactless(Boolean isFactless);

	/** @return true if hierarchy is the dimension default hierarchy, false otherwise */
	Boolean isDefaultHierarchy();

	/**
	 * @param isDefaultHierarchy true if hierarchy is the dimension default hierarchy
	 */
	void setDefaultHierarchy(Boolean isDefaultHierarchy);

	/** @return folder */
	String getFolder();

	/**
	 * @param folder to set
	 */
	void setFolder(String folder);

	/** @return levels */
	List<IAxisLevelDescription> getLevels();

	/**
	 * @param levels The levels to set
	 */
	void setLevels(List<? extends IAxisLevelDescription> levels);

	/**
	 * @param level to add
	 */
	void addLevel(IAxisLevelDescription level);

	/** {@inheritDoc} */
	@Override
	IAxisHierarchyDescription clone();

	/**
	 * Set the visible property of the hierarchy.
	 * 
	 * @param visible the visible property are defined in {@link AVisibleDescription}
	 */
	void setVisible(Boolean visible);

	/** @return true to set the hierarchy in the Schema tree of a clients */
	Boolean isVisible();

	/**
	 * Get the ids of the default members
	 * 
	 * @return An array of default member ids
	 */
	String[] getDefaultMembers();
}
