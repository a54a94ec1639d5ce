package com.selsaren.multiversion;

/**
 * Procedure called on versions, from the most recent to the oldest.
 *
 * @param <V> the type of the versions
 */
public interface IVersionProcedure<V extends IVersion> {

	/**
	 * @param version a version
	 * @return true to go on with the previous version, false to stop
	 */
	boolean execute(V version);

}
