package com.syvirel.biz.pivot.cube.hierarchy;

import com.selsaren.store.IDatastoreAware;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.fwk.ordering.IComparator;

import java.util.Collection;
import java.util.Map;

/**
 * This interface defines the contract which must be respected by user-defined hierarchies
 * backed by a {@link IHierarchicalMapping}.
 * 
 */
public interface IAnalysisHierarchy extends IDatastoreAware {
	/**
	 * Initializes the hierarchy.
	 */
	void init();

	/**
	 * Sets the map of the available {@link IField}, keyed by field name.
	 * 
	 * @param fieldMap Map of {@link IField} by name.
	 */
	void setFieldMap(Map<String, IField> fieldMap);

	/**
	 * Replace the previous {@link IHierarchicalMapping} with new one.
	 * 
	 * @param hierarchicalMapping the {@link IHierarchicalMapping} to set.
	 */
	void setHierarchicalMapping(IHierarchicalMapping hierarchicalMapping);

	/** @return the count of levels in the hierarchy. */
	int getLevelsCount();
	
	/** @return all fields available in the store */
	Map<String,IField> getFieldMap();

	/**
	 * @param levelIndex the index of a {@link ILevelInfo}.
	 * @return true if the level define by levelIndex use introspection to get the discriminator field, else false.
	 */
	boolean getUseIntrospection(int levelIndex);

	/**
	 * @param levelIndex index of the {@link ILevelInfo}.
	 * @return the {@link IField} of the {@link ILevelInfo} at < levelIndex > .
	 */
	IField getLevelField(int levelIndex);

	/**
	 * @param levelIndex index of the {@link ILevelInfo} we want to get the {@link ILevelInfo.LevelType}.
	 * @return The {@link ILevelInfo.LevelType} of the {@link ILevelInfo} define by < levelIndex > .
	 */
	ILevelInfo.LevelType getLevelType(int levelIndex);

	/**
	 * @param levelIndex index of the {@link ILevelInfo}.
	 * @return the name of the {@link ILevelInfo} define by levelIndex.
	 */
	String getLevelName(int levelIndex);

	/**
	 * @param levelIndex Index of a {@link ILevelInfo}.
	 * @return the {@link IComparator} to use for the {@link ILevelInfo} define by levelIndex.
	 */
	IComparator<Object> getLevelComparator(int levelIndex);

	/**
	 * @return true if we need to rebuild the hierarchy.
	 */
	boolean getNeedRebuild();

	/**
	 * @return the discriminator paths of the hierarchy.
	 * 		The discriminator is the ID of a {@link ILevel}.
	 */
	Collection<Object[]> buildDiscriminatorPaths();
}
