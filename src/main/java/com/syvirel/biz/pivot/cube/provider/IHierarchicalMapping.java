package com.syvirel.biz.pivot.cube.provider;

import com.selsaren.dic.IDictionary;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.fwk.IProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Hierarchical mapping of dictionarized coordinates of the form (hierarchyIndex, levelIndex)
 * where each hierarchyIndex refers to an {@link IHierarchyInfo} corresponding to the {@link IHierarchyInfo#getOrdinal()}
 * of said {@link IHierarchyInfo}, and each levelIndex refers to an {@link ILevelInfo} corresponding to the {@link ILevelInfo#getOrdinal()}
 * of said {@link ILevelInfo}
 */
public interface IHierarchicalMapping extends Serializable {
    /**
     * @return the number of registered hierarchies, supposedly equal to <code>this.getHierarchies().size()</code>.
     */
    int getHierarchyCount();

    /**
     * @return the (immutable) list of all hierarchies registered in this cube.
     */
    List<? extends IHierarchyInfo> getHierarchies();

    /**
     * Returns the levels of a hierarchy given its index. This is equivalent to
     * getHierarchies().get(hierarchyIndex).getLevels(). Null must <b>never</b> be
     * passed as an argument.
     * @param hierarchyIndex the index of the hierarchy in the list returned by {@link #getHierarchies()}
     * @return immutable set of {@link ILevelInfo} for the hierarchy.
     */
    List<? extends ILevelInfo> getLevels(int hierarchyIndex);

    /**
     * Returns the members of the measure hierarchy one of which will be selected for each cube point.
     * @return immutable set of {@link IAggregatedMeasure}.
     */
    List<? extends IAggregatedMeasure<?, ?>> getAggregatedMeasureMembers();

    /**
     * Returns a particular hierarchy information.
     * @param hierarchyIndex index in the list return by {@link #getHierarchies()}
     * @return the particular hierarchy information.
     */
    IHierarchyInfo getHierarchy(int hierarchyIndex);

    /**
     * Get the number of coordinates in the cube.
     * It is equivalent to the sum of levels within hierarchies.
     * @return coordinate count
     */
    int getCoordinateCount();

    /**
     * Get the number of "<i>standard</i>" coordinates. Standard coordinates are the
     * hierarchies levels which are honoring classical hierarchical behaviors
     * (members are aggregated to parent members, etc). Standard levels are not
     * measures levels, but includes specialized {@link ILevelInfo#isPostProcessed()}
     * levels (DateStart, etc).
     *
     * @return standard coordinate count.
     */
    int getStandardCoordinateCount();

    /**
     * Returns the index of the hierarchy <code>hierarchies.get(hierarchyIndex)</code> targeted by an <b>absolute</b> coordinate (linear from 0 to <code>coordinateCount-1</code>).
     * @param coordinateIndex absolute coordinate index, must lie between 0 and <code>coordinateCount-1</code>
     * @return the coordinate's hierarchy index (between 0 and <code>getHierarchyCount()-1</code>)
     */
    int getHierarchyIndex(int coordinateIndex);

    /**
     * Returns the level index in <code>hierarchies.get(hierarchyIndex).getLevels()</code>
     * of an <b>absolute</b> coordinate (linear from 0 to <code>coordinateCount-1</code>).
     * @param coordinateIndex absolute coordinate index, must lie between 0 and <code>coordinateCount-1</code>
     * @return the coordinate's level index (between 0 and <code>getLevelCount(getHierarchyIndex(coordinateIndex))-1</code>)
     */
    int getLevelIndex(int coordinateIndex);

    /**
     * Linear index of the coordinate in the LevelStore of its targeted Partition.
     * @param hierarchyIndex index of the hierarchy in the list returned by {@link #getHierarchies()}
     * @param levelIndex index of the level in <code>getHierarchies().get(hierarchyIndex).getLevels()</code>
     * @return absolute indices (from 0 to <code>coordinateCount - 1</code>) to access the coordinate's level index in a {@link com.syvirel.biz.pivot.store.IPartitionActivePrimaryStore}
     */
    int getCoordinate(int hierarchyIndex, int levelIndex);

    /**
     * Returns true if and only if the specified hierarchy "has the ALL level", thus "honors hierarchical behaviors".
     * Convenience method that returns <code>true</code> only if <code>getLevels(hierarchyIndex).contains(allLevel)</code>
     * @param hierarchyIndex index of the hierarchy in the list returned by {@link #getHierarchies()}. Null must <b>never</b> be passed as an argument.
     * @return <code>true</code> if {@link IHierarchyInfo#getLevels()} contains the (shared) {@link ILevelInfo#ALL} level, <code>false</code> otherwise
     * @see ILevelInfo#ALL
     * @see IHierarchyInfo#hasAll()
     */
    boolean hierarchyHasAll(int hierarchyIndex);

    /**
     * Returns non null information related to a particular level
     * @param levelIndex absolute coordinate index on which the level is placed
     * @return information of the level <code>getHierarchies().get(getHierarchyIndex(levelIndex)).getLevels().get(getLevelIndex(levelIndex))</code>
     */
    ILevelInfo getLevelInfo(int levelIndex);

    /**
     * The mapping might be updated to restrict itself or dynamically discover hierarchies,
     * trigger transactions (restrictMapping, dynamicMappingUpdate) returning such an updated mapping.
     * @param restrictions a Map between qualified hierarchy names and qualified level names with a dictionary name which is connected to said hierarchy and level.
     * @return an updated mapping restricting this one to target the restricted set of hierarchical coordinates.
     */
    IHierarchicalMapping restrictMapping(
            Map<String, Map<String, Integer>> restrictions);

    /**
     * Local datastore to distributed datastore mapping from an internal point (dictionarized
     * coordinate values) to an external point (non-dictionarized fact values).
     *
     * @return the accessors to generate a point from a tuple
     * @see #pointToLocation(int[])
     * @see #locationToPoint(ILocation)
     * @see #locationToPoint(ILocation, boolean)
     */
    IProperty[] getAccessors();

    /**
     * Mapping of coordinates against dictionaries.
     *
     * @return read-only array of all dictionaries targeted by the mapping.
     */
    IDictionary<Object>[] getDictionaries();

    /**
     * Returns a unique ordinal value that can be used to faster get a hierarchy
     * within an IHierarchicalMapping.
     *
     * @param hierarchy hierarchy
     * @return Ordinal value to be used with {@link #getHierarchy(int)} method.
     */
    int getHierarchyOrdinal(IHierarchyInfo hierarchy);

    /**
     * Precondition: isDictionaryWritable(i) returned true
     * and <code>point[i]<0</code>.
     * @param dictionaryIndex mapping of the dictionary to mutate
     * @param object to add in the dictionary
     * @return mutated dictionary point coordinate
     * @throws IllegalArgumentException
     */
    int mapInDictionary(int dictionaryIndex, Object object) throws IllegalArgumentException;

    /**
     * @param dictionaryIndex dictionary index
     * @return true if a dictionary value is mutable, false otherwise.
     *
     */
    boolean isDictionaryWritable(int dictionaryIndex);

    /**
     * Converts a locations to the complete set of <code>points</code> it represents.
     * More precisely, the complete set of <code>points</code> covered by the specified <code>location</code>
     * that are not empty (as a bitmap).<br/>
     * @see #locationToPoint
     *
     * @param location to convert to its possible points
     * @return the points extracted from the location
     */
    int[][] locationToPoints(ILocation location);

    /**
     * Converts a coordinates to the potential standard time-shift mapped {@link ILocation}
     * representations of a given location.
     * <p>
     * In case there is no such locations (or <code>location</code> is not bound to the time-shift
     * {@link ILevelInfo}), a point <code>int[]{location}</code> with the specified <code>location</code>
     * element is returned instead.
     * <p>
     * <li><b>A possible cut on Shift(N)(t) T slice: (TOApoint)(Shift(N)(t), Other...)</b></li>
     * <li><b>A corresponding standard cut at time t: (TOApoint)(t, Other...)</b>
     *
     * @param location to convert to a standard {@link ILocation} (without time-shift {@link ILevelInfo} and elements)
     * @return the standard points this location refers to
     */
    int[][] locationToStandardPoints(ILocation location);

    /**
     * <p>
     * This method recreates an {@link ILocation} object out of a point.
     *
     * @param point the point to transform
     * @return a location equivalent to the point
     */
    ILocation pointToLocation(int[] point);

    /**
     * Converts a location pattern to a point. Not all locations must be
     * assigned here.
     *
     * @param pattern the pattern
     * @return the resulting point
     */
    int[] patternToPoint(ILocationPattern pattern);

    /**
     * Converts a location to a (a coordinates) point. Not all coordinates must
     * be covered by the location.
     *
     * @param location the (base) location to transform
     * @return for each coordinate, the dictionary value ordinal.
     */
    int[] locationToPoint(ILocation location);

    /**
     * Converts a location to a point restricted to the standard coordinates.
     *
     * @param location the location to transform
     * @return the standard point
     */
    int[] locationToStandardPoint(ILocation location);

    /**
     * Converts a location into a dictionarized point coordinates: in case the
     * origin is also a point.
     * Precondition: {@link IDefaultHierarchicalMapping#isStratified(IActivePivot)} should return true.
     * Postcondition: point[i] = {@link ILocationPattern#WILDCARD} for all the coordinates that cannot be mapped to the dictionary of a cube coordinate (i.e. target in a product).
     *
     * @param location to map into the store
     * @param strict <b>true</b> requires that all levels of the location hierarchies must be assigned, whenever possible. <b>false</b> restricts the point to the assigned levels.
     * @return the dictionarized coordinate point
     */
    int[] locationToPoint(ILocation location, boolean strict);

    /**
     * Extracts the dictionarized coordinates of a location for the given hierarchy.
     * @param location the location to extract
     * @param hierarchyIndex the index of the hierarchy to project the point
     * @return the coordinates of the point, in the dimensions of the input hierarchy
     */
    int[] extractDictionarizedCoordinates(ILocation location, int hierarchyIndex);

    /**
     * @param levelIndex coordinate index
     * @return true effectively iff this coordinate is associated in a level of an {@link ILevelInfo.LevelType#ANALYSIS} hierarchy
     */
    boolean isAnalysisLevel(int levelIndex);

    /**
     * @param levelIndex coordinate index
     * @return true iff this coordinate is associated to a level of a {@link ILevelInfo.LevelType#STANDARD} hierarchy
     * and typed as {@link ILevelInfo.LevelType#STANDARD} itself.
     */
    boolean isStandardLevel(int levelIndex);

}
