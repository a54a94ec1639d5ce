package com.selsaren.desc;

/**
 * Description of a field of a store.
 *
 */
public interface IFieldDescription {

	/** @return the name of the field */
	String getName();

	/** @return the type of the field, as a type name (int, long, double, String, Object...) */
	String getDataType();

	/** @return true when the values of the field are kept in a dictionary */
	boolean isDictionarized();

	/** @return the default value of the field, null for the default of its type */
	Object getDefaultValue();

	/** @return the key of the parser plugin of the field values, null when none */
	String getParserKey();

}
