package com.syvirel.fwk.types.impl;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.syvirel.fwk.types.IPlugin;
import com.syvirel.fwk.types.IPluginValue;

/**
 * A plugin: values indexed by their key. The map of values is made on first use by
 * {@link #init()}, which subclasses may override to choose its kind. Adding a value under a key
 * already used replaces the previous value.
 *
 * @param <T> the type of the values
 */
public class Plugin<T> implements IPlugin<T>, Serializable {

	private static final long serialVersionUID = -1745716312227312036L;

	/** The values by key */
	protected Map<Object, T> enumeration;

	/** True once {@link #enumeration} is made */
	protected boolean init = false;

	public Plugin() {
	}

	/** Makes the map of values, in order of addition. */
	protected void init() {
		// A LinkedHashMap keeps the order of addition. A key added again keeps its first place and
		// takes the new value.
		enumeration = new LinkedHashMap<>();
		init = true;
	}

	/** Makes the map of values if it is not made yet. */
	protected void checkInit() {
		if (!init) {
			init();
		}
	}

	/**
	 * Adds a value under its own key.
	 *
	 * @param value a value, which must be an {@link IPluginValue}
	 */
	public synchronized void add(T value) {
		// A value that is not an IPluginValue makes this cast throw a ClassCastException.
		add(((IPluginValue) value).key(), value);
	}

	/**
	 * Adds a value under a key.
	 *
	 * @param key the key
	 * @param value the value
	 */
	protected synchronized void add(Object key, T value) {
		checkInit();
		enumeration.put(key, value);
	}

	@Override
	public synchronized T valueOf(Object... key) {
		checkInit();
		return enumeration.get(toKey(key));
	}

	/** @return the key made of its parts: the part itself when there is only one */
	protected static Object toKey(Object[] parts) {
		if (parts == null) {
			return null;
		}
		// valueOf("a") looks up "a"; valueOf("a", "b") looks up the list [a, b], so such a value
		// must be added under an equal list. No parts gives the empty list. isValid takes its key
		// as is.
		return parts.length == 1 ? parts[0] : java.util.Arrays.asList(parts);
	}

	@Override
	public synchronized Collection<T> values() {
		checkInit();
		// This is a view: it follows values added later, and it is read without the plugin's lock.
		return Collections.unmodifiableCollection(enumeration.values());
	}

	@Override
	public synchronized Set<Object> keys() {
		checkInit();
		// A copy, so keys added later do not show through.
		return Collections.unmodifiableSet(new LinkedHashSet<>(enumeration.keySet()));
	}

	@Override
	public synchronized boolean isValid(Object key) {
		checkInit();
		return enumeration.containsKey(key);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + keys();
	}

}
