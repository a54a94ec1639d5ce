package com.syvirel.biz.pivot.cube.hierarchy;

import java.io.Serializable;
import java.util.Properties;

/**
 * Base element
 * 
 */
public interface IOlapElement extends Serializable {

	/** All elements have a logical name */
	String getName();

	/** All elements have properties */
	Properties getProperties();

}
