package com.syvirel.biz.pivot.cube.dimension;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IOlapElement;

import java.util.List;

/**
 * 
 * Base interface for all dimension
 * 
 *
 * @param <H>
 */
public interface IDimension<H extends IHierarchy> extends IOlapElement {

	/**
	 * Axis dimension name of regular dimensions.
	 */
	public static final String AXIS = "Axis";

	/**
	 * Measures dimension name (manage measure hierarchies).
	 */
	public static final String MEASURES = "Measures";

	/**
	 * Name of the dimension which exposes the internal transaction id of a cube
	 */
	public static final String EPOCH_DIMENSION_NAME = "Epoch";

	/**
	 * @return the dimension ordinal ({@link IDimensionInfo#getOrdinal()}).
	 * 
	 */
    int getOrdinal();
	
	/**
	 * Gets the dimension information.
	 * 
	 * @return the dimension information
	 */
	IDimensionInfo getDimensionInfo();

	/**
	 * 
	 * Get hierarchies list
	 * 
	 * @return hierarchies of this dimension
	 */
    List<? extends H> getHierarchies();
	
	/**
	 * Gives default hierarchy (null if unset)
	 * 
	 * @return default hierarchy
	 */
    H getDefaultHierarchy();

	
	// dimension types
	
	/**
	 * Dimension types.
	 * 
	 */
	public enum DimensionType {
		/**
		 * The code is fixed per constant and is not the enum ordinal; codes skip values, so
		 * convert by code, never by ordinal().
		 */
		TIME(1),
		MEASURE(2),
		REGULAR(3),
		GEOGRAPHY(17);

        /** Type code */
		protected final int code;
		
		/** Constructor */
		DimensionType(int code) {
			// Codes are not checked for uniqueness here, so a new constant must pick an unused
			// code by hand.
			this.code = code;
		}

		/** @return the type code */
        public int getCode() {
            // Callers needing a stable external value should use this rather than ordinal(), which
            // shifts if constants are reordered.
            return code;
        }
	}

}
