package com.syvirel.fwk.types.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.types.IFactoryValue;

/**
 * An extended plugin whose built objects receive values injected for their key: after building,
 * each injected value is handed to every public one-argument setter of the object that accepts
 * it. Injections apply to the objects built afterwards.
 *
 * @param <T> the interface of the built objects
 */
public class VariableExtendedPlugin<T> extends ExtendedPlugin<T> {

	private static final long serialVersionUID = -7232014862493614442L;

	/** Injected values by key */
	protected final Map<Object, Object[]> injections = new ConcurrentHashMap<>();

	public VariableExtendedPlugin() {
	}

	/**
	 * Injects values into the objects built for a key from now on.
	 *
	 * @param key the key
	 * @param values the values
	 */
	public void inject(Object key, Object... values) {
		// The key must be registered before values are injected for it.
		if (!isValid(key)) {
			throw new QuartetRuntimeException("No value with key " + key + " in " + this);
		}
		// The values are copied, so later changes to the caller's array have no effect. Null
		// becomes an empty array, since the concurrent map takes no null value. A later injection
		// for the key replaces the earlier one.
		injections.put(key, values == null ? new Object[0] : values.clone());
	}

	@Override
	protected IFactoryValue<T> createFactoryValue(Object key, String description, Class<?> clazz) {
		return new InjectingFactoryValue(key, description, clazz);
	}

	/**
	 * Hands the injected values to the setters of an object.
	 *
	 * @param object the built object
	 * @param values the injected values
	 */
	protected static void applyInjections(Object object, Object[] values) {
		for (Object value : values) {
			if (value == null) {
				continue;
			}
			// getMethods gives public methods, inherited ones too. Every setter whose parameter
			// type the value is an instance of receives it, so setValue(Object) receives every
			// value. A primitive parameter never matches, since isInstance is false for primitive
			// classes.
			for (Method method : object.getClass().getMethods()) {
				if (method.getName().startsWith("set") && method.getParameterCount() == 1
						&& !Modifier.isStatic(method.getModifiers())
						&& method.getParameterTypes()[0].isInstance(value)) {
					try {
						method.invoke(object, value);
					} catch (IllegalAccessException | InvocationTargetException e) {
						throw new QuartetRuntimeException("Could not inject " + value + " into " + object, e);
					}
				}
			}
		}
	}

	/** Factory applying the injections of its key to each built object. */
	protected class InjectingFactoryValue extends ClassFactoryValue<T> {

		private static final long serialVersionUID = 4571233496312745098L;

		public InjectingFactoryValue(Object key, String description, Class<?> clazz) {
			super(key, description, clazz);
		}

		@Override
		public T create(Object... args) {
			final T object = super.create(args);
			// Injections are read at each build, so objects built before an injection never
			// receive it.
			final Object[] values = injections.get(key);
			if (values != null) {
				applyInjections(object, values);
			}
			return object;
		}
	}

}
