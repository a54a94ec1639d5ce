package com.syvirel.fwk.types.impl;

import com.syvirel.fwk.types.IFactory;
import com.syvirel.fwk.types.ISingletonFactory;

/**
 * Gives one shared instance, built on first demand by the factory the subclass provides, unless
 * one was set before.
 *
 * @param <T> the type of the instance
 */
public abstract class ASingletonFactory<T> implements ISingletonFactory<T> {

	/** The shared instance */
	protected volatile Object INSTANCE;

	/** @return the factory building the instance, or null if there is none */
	protected abstract IFactory<? extends T> getFactory();

	@Override
	@SuppressWarnings("unchecked")
	public T create() {
		// Double-checked on the volatile field. A null factory leaves the instance null, so each
		// call tries again and returns null until a factory is given or an instance is set.
		if (INSTANCE == null) {
			synchronized (this) {
				if (INSTANCE == null) {
					final IFactory<? extends T> factory = getFactory();
					if (factory != null) {
						INSTANCE = factory.create();
					}
				}
			}
		}
		return (T) INSTANCE;
	}

}
