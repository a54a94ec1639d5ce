package com.syvirel.fwk.impl;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import com.syvirel.fwk.ICompilableProperty;
import com.syvirel.fwk.ICompiledProperty;
import com.syvirel.fwk.ICustomProperty;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.QuartetType;

/**
 * Property reading objects by introspection. Each element of the expression, separated by dots or
 * slashes, is read on the value of the previous one: a map gives the value of the key, any other
 * object the result of its getter ({@code getX} or {@code isX}), of its method without arguments of
 * that name (or that name with a lower-case first letter), or the value of its public field of
 * that name. A null value along the path gives null.
 */
@QuartetType(intf = IProperty.class, description = "Introspecting property")
@QuartetExtendedPluginValue(intf = ICustomProperty.class, key = Property.PLUGIN_KEY, description = "Introspecting property")
public class Property extends AProperty implements ICustomProperty, ICompilableProperty {

	private static final long serialVersionUID = -2120580059662898017L;

	/** Plugin key of this property */
	public static final String PLUGIN_KEY = "DEFAULT";

	/** The elements of the expression */
	protected final String[] elements;

	/**
	 * @param expression the expression, also used as name
	 */
	public Property(String expression) {
		this(expression, expression);
	}

	/**
	 * @param name the name
	 * @param expression the expression
	 */
	public Property(String name, String expression) {
		super(name, expression);
		// Dots and slashes both separate elements, so "a/b.c" gives a, b and c. An empty
		// expression gives one empty element. A null expression throws NullPointerException.
		this.elements = expression.split("[./]");
		for (int i = 0; i < elements.length; i++) {
			elements[i] = elements[i].trim();
		}
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public Object getValue(Object target) throws QuartetException {
		Object current = target;
		for (String element : elements) {
			// Checked before each read, so a null target, or a null anywhere along the path, gives
			// null.
			if (current == null) {
				return null;
			}
			current = read(current, element);
		}
		return current;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setValue(Object target, Object value) throws QuartetException {
		Object current = target;
		// Reads every element but the last. Unlike getValue, a null on the way fails, since there
		// is nothing to write on.
		for (int i = 0; i < elements.length - 1; i++) {
			current = read(current, elements[i]);
			if (current == null) {
				throw new QuartetException("Cannot write " + expression + " on " + target + ": " + elements[i] + " is null");
			}
		}
		final String last = elements[elements.length - 1];
		if (current instanceof Map) {
			((Map<Object, Object>) current).put(last, value);
			return;
		}
		final String setter = "set" + capitalize(last);
		// Takes the first public one-argument method named setX, in the order getMethods returns,
		// which is unspecified. The value is passed as it is, without conversion.
		for (Method method : current.getClass().getMethods()) {
			if (method.getName().equals(setter) && method.getParameterCount() == 1) {
				invoke(method, current, value);
				return;
			}
		}
		final Field field = publicField(current.getClass(), last);
		// Final fields are skipped and end in the failure below.
		if (field != null && !Modifier.isFinal(field.getModifiers())) {
			try {
				field.set(current, value);
				return;
			} catch (IllegalAccessException | IllegalArgumentException e) {
				throw new QuartetException("Cannot write " + expression + " on " + target, e);
			}
		}
		throw new QuartetException("Cannot write " + expression + " on " + current.getClass().getName());
	}

	@Override
	public <T> ICompiledProperty<T> compileFor(final Class<T> targetClass) throws QuartetException {
		// A map has no member to look up once, so the compiled property reads it by key on every
		// call.
		if (Map.class.isAssignableFrom(targetClass)) {
			return new CompiledProperty<>(targetClass, null, null);
		}
		// Only the first element is resolved against the class. The others depend on runtime
		// values and stay introspected.
		final Method getter = getter(targetClass, elements[0]);
		// A getter takes precedence over a public field of the same name, as in read.
		final Field field = getter == null ? publicField(targetClass, elements[0]) : null;
		if (getter == null && field == null) {
			throw new QuartetException("The property " + expression + " cannot read " + targetClass.getName());
		}
		return new CompiledProperty<>(targetClass, getter, field);
	}

	/** Reads one element on an object. */
	protected static Object read(Object object, String element) throws QuartetException {
		if (object instanceof Map) {
			// The element text is the key, so a missing key and a null value both give null.
			return ((Map<?, ?>) object).get(element);
		}
		final Method getter = getter(object.getClass(), element);
		if (getter != null) {
			return invoke(getter, object);
		}
		final Field field = publicField(object.getClass(), element);
		if (field != null) {
			try {
				return field.get(object);
			} catch (IllegalAccessException e) {
				throw new QuartetException("Cannot read " + element + " on " + object.getClass().getName(), e);
			}
		}
		throw new QuartetException("No property " + element + " on " + object.getClass().getName());
	}

	/** @return the public method without arguments reading an element, or null */
	protected static Method getter(Class<?> clazz, String element) {
		final String capitalized = capitalize(element);
		// Lookup order is getX, isX, the element as given, then with a lower-case first letter.
		// For example, "Name" tries getName, isName, Name and name. An empty element throws
		// StringIndexOutOfBoundsException at charAt.
		for (String name : new String[] { "get" + capitalized, "is" + capitalized, element, Character.toLowerCase(element.charAt(0)) + element.substring(1) }) {
			try {
				final Method method = clazz.getMethod(name);
				// A void method is skipped and the next name is tried.
				if (method.getReturnType() != void.class) {
					return method;
				}
			} catch (NoSuchMethodException e) {
				// try the next name
			}
		}
		return null;
	}

	/** @return the public field of that name, or null */
	protected static Field publicField(Class<?> clazz, String element) {
		try {
			return clazz.getField(element);
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	protected static Object invoke(Method method, Object target, Object... args) throws QuartetException {
		try {
			// Access is forced when it is denied, e.g. for a public method declared in a
			// non-public class. A refusal is a RuntimeException, which is reported as a
			// QuartetException.
			if (!method.canAccess(target)) {
				method.setAccessible(true);
			}
			return method.invoke(target, args);
		} catch (IllegalAccessException | RuntimeException e) {
			throw new QuartetException("Cannot call " + method + " on " + target, e);
		} catch (InvocationTargetException e) {
			// The exception thrown by the called method becomes the cause, not the reflection
			// wrapper.
			throw new QuartetException("Call of " + method + " failed", e.getCause());
		}
	}

	protected static String capitalize(String element) {
		// Only the first character changes: "name" gives "Name". An empty element is returned as
		// it is.
		return element.isEmpty() ? element : Character.toUpperCase(element.charAt(0)) + element.substring(1);
	}

	/**
	 * This property made ready for one class: the first element is read with the method or field
	 * found once, the following ones by introspection.
	 */
	protected class CompiledProperty<T> implements ICompiledProperty<T> {

		/**
		 * As an inner class, it reads the elements of the property that compiled it and keeps a
		 * reference to that property.
		 */
		protected final Class<T> targetClass;

		protected final Method getter;

		protected final Field field;

		protected CompiledProperty(Class<T> targetClass, Method getter, Field field) {
			this.targetClass = targetClass;
			this.getter = getter;
			this.field = field;
		}

		@Override
		public Class<?> getTargetClass() {
			return targetClass;
		}

		@Override
		public Object getValue(T target) throws QuartetException {
			Object current;
			if (getter != null) {
				current = invoke(getter, target);
			} else if (field != null) {
				try {
					current = field.get(target);
				} catch (IllegalAccessException e) {
					throw new QuartetException("Cannot read " + elements[0] + " on " + targetClass.getName(), e);
				}
			} else {
				// Reached for map targets, which are compiled without a member and read by key on
				// each call.
				current = read(target, elements[0]);
			}
			// The remaining elements are introspected as in getValue, and the first null gives
			// null.
			for (int i = 1; i < elements.length; i++) {
				if (current == null) {
					return null;
				}
				current = read(current, elements[i]);
			}
			return current;
		}
	}

}
