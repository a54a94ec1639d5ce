package com.syvirel.biz.pivot;

import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

/**
 * Interface for {@link IPointLocation point location} reader.
 * Hierarchical mapping as associated to this point location.
 * The class may belong to a distributed environment,
 * in such case {@link #getDictionarizedCoordinate(int) dictionarized coordinates}
 * may fail.
 *
 * @see IHierarchicalMapping
 * @see IPointLocation
 */
public interface IPointLocationReader extends ILocation {

	/**
	 * @return the hierarchical mapping as associated to this point. Note that the result might be <code>null<code> if no
	 *         mapping is installed.
	 */
	IHierarchicalMapping getMapping();

	/**
	 * Maps a coordinate at the specified component index. Returns {@link ALookupTable#ABSENT_KEY} if it is the wildcard
	 * value or the specified component is unset.
	 * 
	 * @return the dictionarized coordinate at the specified index or {@link ALookupTable#ABSENT_KEY}
	 */
	int getDictionarizedCoordinate(int componentIndex);

	/**
	 * Checks if the specified coordinate is expressed.
	 * 
	 * @param componentIndex the index for this component
	 * @return <code>true</code> if the specified component is expressed, <code>false</code> otherwise.
	 */
	boolean isCoordinateExpressed(int componentIndex);

	/**
	 * Immutable snapshot; builders reuse their state, so keep this rather than the reader itself.
	 */
	IPointLocation asImmutable();
}
