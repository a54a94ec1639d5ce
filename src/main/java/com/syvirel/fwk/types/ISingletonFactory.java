package com.syvirel.fwk.types;

/**
 * Gives one shared instance.
 *
 * @param <T> the type of the instance
 */
public interface ISingletonFactory<T> {

	/** @return the shared instance */
	T create();

}
