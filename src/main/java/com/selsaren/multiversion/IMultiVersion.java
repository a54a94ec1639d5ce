package com.selsaren.multiversion;

/**
 * Data kept in several versions.
 */
public interface IMultiVersion {

	/**
	 * @return the version committed last
	 */
	IVersion getMostRecentVersion();

}
