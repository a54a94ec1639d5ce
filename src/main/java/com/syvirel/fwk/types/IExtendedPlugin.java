package com.syvirel.fwk.types;

/**
 * A plugin whose values are factories: each key gives a way to build objects of the interface.
 *
 * @param <T> the interface of the built objects
 */
public interface IExtendedPlugin<T> extends IPlugin<IFactoryValue<T>> {

	/**
	 * Registers a class under a key.
	 *
	 * @param key the key
	 * @param description a description
	 * @param clazz the class built for that key
	 */
	void add(Object key, String description, Class<?> clazz);

}
