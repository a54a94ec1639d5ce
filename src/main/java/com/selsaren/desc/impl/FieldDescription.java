package com.selsaren.desc.impl;

import com.selsaren.desc.IFieldDescription;

/**
 * Plain description of a store field.
 *
 */
public class FieldDescription implements IFieldDescription {

	protected final String name;
	protected final String dataType;
	protected final boolean dictionarized;
	protected final Object defaultValue;
	protected final String parserKey;

	/**
	 * @param name the field name
	 * @param dataType the type name (int, long, double, String, Object ...)
	 */
	public FieldDescription(String name, String dataType) {
		// Not dictionarized, no parser key, and a null default value, meaning the default of the
		// type.
		this(name, dataType, false, null, null);
	}

	/**
	 * @param name the field name
	 * @param dataType the type name
	 * @param dictionarized true to keep the values in a dictionary
	 * @param defaultValue the default value, null for the default of the type
	 * @param parserKey the key of the parser plugin of the values, may be null
	 */
	public FieldDescription(String name, String dataType, boolean dictionarized, Object defaultValue, String parserKey) {
		this.name = name;
		this.dataType = dataType;
		this.dictionarized = dictionarized;
		this.defaultValue = defaultValue;
		this.parserKey = parserKey;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDataType() {
		return dataType;
	}

	@Override
	public boolean isDictionarized() {
		return dictionarized;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String getParserKey() {
		return parserKey;
	}

	@Override
	public String toString() {
		// Only the name and the type are printed. Fields that differ only by dictionarization,
		// default value or parser key print the same.
		return name + ":" + dataType;
	}

}
