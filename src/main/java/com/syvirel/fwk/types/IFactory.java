package com.syvirel.fwk.types;

/**
 * Builds objects.
 *
 * @param <T> the type of the built objects
 */
public interface IFactory<T> {

	/**
	 * @param args the arguments of the construction
	 * @return a new object
	 */
	T create(Object... args);

}
