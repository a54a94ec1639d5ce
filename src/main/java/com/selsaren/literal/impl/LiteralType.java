package com.selsaren.literal.impl;

import com.selsaren.literal.ILiteralType;
import com.selsaren.store.Types;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link ILiteralType} of a type name understood by {@link Types#parseType(String)}.
 */
public class LiteralType implements ILiteralType {

	/** Types already requested, by name */
	protected static final Map<String, LiteralType> TYPES = new ConcurrentHashMap<>();

	/** Name of the type */
	protected final String name;

	/** The type */
	protected final int type;

	/**
	 * Instances come from getType, which keeps one per name.
	 */
	protected LiteralType(String name, int type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * @param name the name of a type, such as "int", "double[]" or "Object"
	 * @return the literal type of that name
	 */
	public static ILiteralType getType(String name) {
		// There is one instance per name, and parseType runs once for each name. If parseType
		// throws, nothing is cached. A null name fails, since ConcurrentHashMap takes no null key.
		return TYPES.computeIfAbsent(name, n -> new LiteralType(n, Types.parseType(n)));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		return name;
	}

}
