package com.selsaren.multiversion;

/**
 * Something identified by a string.
 */
public interface IHasId {

	/**
	 * @return the id
	 */
	String getId();

}
