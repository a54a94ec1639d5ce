package com.syvirel.fwk.types.impl;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;

/**
 * An extended plugin: each key gives a factory that builds a new instance of a registered class,
 * with the constructor matching the arguments given to {@code create}.
 *
 * @param <T> the interface of the built objects
 */
public class ExtendedPlugin<T> extends Plugin<IFactoryValue<T>> implements IExtendedPlugin<T> {

	private static final long serialVersionUID = 6140936548419098117L;

	public ExtendedPlugin() {
	}

	@Override
	public void add(Object key, String description, Class<?> clazz) {
		add(key, createFactoryValue(key, description, clazz));
	}

	/**
	 * Creates the factory held for a registered class.
	 *
	 * @param key the key
	 * @param description the description
	 * @param clazz the class
	 * @return the factory
	 */
	protected IFactoryValue<T> createFactoryValue(Object key, String description, Class<?> clazz) {
		return new ClassFactoryValue<>(key, description, clazz);
	}

	/**
	 * Builds an instance of a class with the constructor that accepts the given arguments. A
	 * constructor whose last parameter is a variable-arity array also accepts the trailing
	 * arguments one by one.
	 *
	 * @param clazz the class to build
	 * @param args the constructor arguments
	 * @return the new instance
	 * @param <T> the type of the instance
	 * @throws QuartetRuntimeException if no constructor matches or the construction failed
	 */
	@SuppressWarnings("unchecked")
	public static <T> T instantiate(Class<?> clazz, Object... args) {
		// A null argument array, as from create((Object[]) null), counts as no arguments.
		final Object[] arguments = args == null ? new Object[0] : args;
		// Constructors taking exactly the arguments are preferred to variable-arity ones
		for (int pass = 0; pass < 2; pass++) {
			// Declared constructors come in no set order, so when several match in one pass, which
			// one is used is not fixed.
			for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
				final Object[] actual = pass == 0 ? matchExactly(constructor, arguments) : match(constructor, arguments);
				if (actual == null) {
					continue;
				}
				try {
					// Lets non-public constructors be used.
					constructor.setAccessible(true);
					return (T) constructor.newInstance(actual);
				} catch (InvocationTargetException e) {
					// A runtime exception thrown by the constructor passes as is; other causes are
					// wrapped, without the reflective wrapper.
					final Throwable cause = e.getCause();
					if (cause instanceof RuntimeException) {
						throw (RuntimeException) cause;
					}
					throw new QuartetRuntimeException("Could not create an instance of " + clazz.getName(), cause);
				} catch (ReflectiveOperationException e) {
					throw new QuartetRuntimeException("Could not create an instance of " + clazz.getName(), e);
				}
			}
		}
		throw new QuartetRuntimeException("No constructor of " + clazz.getName() + " accepts " + arguments.length
				+ " argument(s) " + Arrays.toString(arguments));
	}

	/**
	 * @return the arguments if the constructor takes exactly them, else null
	 */
	protected static Object[] matchExactly(Constructor<?> constructor, Object[] args) {
		final Class<?>[] types = constructor.getParameterTypes();
		// Pass 0 only: same count and each argument accepted, with no varargs packing.
		return types.length == args.length && accepts(types, args, types.length) ? args : null;
	}

	/**
	 * @return the arguments to hand to the constructor, or null if it does not accept them
	 */
	protected static Object[] match(Constructor<?> constructor, Object[] args) {
		final Class<?>[] types = constructor.getParameterTypes();
		if (types.length == args.length && accepts(types, args, types.length)) {
			return args;
		}
		// Varargs packing. For (String, int...) the arguments ("a", 1, 2) become ("a", int[]{1,
		// 2}), and ("a") alone becomes ("a", int[0]). The fixed parameters must still accept their
		// arguments.
		if (constructor.isVarArgs() && args.length >= types.length - 1 && accepts(types, args, types.length - 1)) {
			final Class<?> componentType = types[types.length - 1].getComponentType();
			final int rest = args.length - (types.length - 1);
			final Object array = Array.newInstance(componentType, rest);
			for (int i = 0; i < rest; i++) {
				final Object arg = args[types.length - 1 + i];
				// A null element or a wrong type for the component rejects this constructor.
				// Array.set unboxes into a primitive array.
				if (!accepts(componentType, arg)) {
					return null;
				}
				Array.set(array, i, arg);
			}
			final Object[] actual = new Object[types.length];
			System.arraycopy(args, 0, actual, 0, types.length - 1);
			actual[types.length - 1] = array;
			return actual;
		}
		return null;
	}

	private static boolean accepts(Class<?>[] types, Object[] args, int count) {
		for (int i = 0; i < count; i++) {
			if (!accepts(types[i], args[i])) {
				return false;
			}
		}
		return true;
	}

	private static boolean accepts(Class<?> type, Object arg) {
		// A null argument fits any reference parameter but no primitive one, since it cannot be
		// unboxed.
		if (arg == null) {
			return !type.isPrimitive();
		}
		// A primitive parameter accepts only its own wrapper, with no widening: int takes an
		// Integer but not a Long or a Short.
		return wrap(type).isInstance(arg);
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		} else if (type == int.class) {
			return Integer.class;
		} else if (type == long.class) {
			return Long.class;
		} else if (type == double.class) {
			return Double.class;
		} else if (type == boolean.class) {
			return Boolean.class;
		} else if (type == float.class) {
			return Float.class;
		} else if (type == short.class) {
			return Short.class;
		} else if (type == byte.class) {
			return Byte.class;
		} else {
			// The primitive left is char; void never types a parameter.
			return Character.class;
		}
	}

	/**
	 * Factory building a new instance of a class at each creation.
	 *
	 * @param <T> the interface of the built objects
	 */
	protected static class ClassFactoryValue<T> implements IFactoryValue<T>, Serializable {

		private static final long serialVersionUID = -3975521287413524451L;

		protected final Object key;

		protected final String description;

		protected final Class<?> clazz;

		public ClassFactoryValue(Object key, String description, Class<?> clazz) {
			this.key = key;
			this.description = description;
			this.clazz = clazz;
		}

		@Override
		public T create(Object... args) {
			// Each call builds a new instance.
			return instantiate(clazz, args);
		}

		@Override
		public Object key() {
			return key;
		}

		@Override
		public String description() {
			return description;
		}

		@Override
		public Class<?> getImplementationClass() {
			return clazz;
		}

		@Override
		public String toString() {
			return key + " (" + clazz.getName() + ")";
		}
	}

}
