package com.syvirel.fwk.types;

/**
 * A factory that is also a plugin value, as held by an {@link IExtendedPlugin}.
 *
 * @param <T> the type of the built objects
 */
public interface IFactoryValue<T> extends IFactory<T>, IPluginValue {

	/** @return the class this factory builds */
	Class<?> getImplementationClass();

}
