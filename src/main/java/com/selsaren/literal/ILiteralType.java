package com.selsaren.literal;

/**
 * A type of the values of a field, known by its name ("int", "double", "Object"...). Its
 * {@link #toString()} is that name.
 */
public interface ILiteralType {

	/**
	 * @return the name of the type
	 */
	String getName();

	/**
	 * @return the type, as defined by com.selsaren.store.Types
	 */
	int getType();

}
