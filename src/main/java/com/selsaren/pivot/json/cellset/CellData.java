package com.selsaren.pivot.json.cellset;

import java.util.Map;

/**
 * A cell of a cell set: its ordinal, its value, its formatted value and its other properties.
 */
public class CellData {

	/** The ordinal of the cell */
	protected int ordinal;

	/** The value of the cell */
	protected Object value;

	/** The formatted value of the cell */
	protected String formattedValue;

	/** The other properties of the cell, by name */
	protected Map<String, Object> properties;

	/** Constructor for serialization */
	public CellData() {
	}

	/**
	 * @param ordinal the ordinal of the cell
	 * @param value the value of the cell
	 * @param formattedValue the formatted value of the cell
	 * @param properties the other properties of the cell, by name
	 */
	public CellData(int ordinal, Object value, String formattedValue, Map<String, Object> properties) {
		this.ordinal = ordinal;
		this.value = value;
		this.formattedValue = formattedValue;
		this.properties = properties;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	/**
	 * This is the raw value. What is displayed is formattedValue, which is set separately and may
	 * differ.
	 */
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getFormattedValue() {
		return formattedValue;
	}

	public void setFormattedValue(String formattedValue) {
		this.formattedValue = formattedValue;
	}

	/**
	 * These hold only the properties other than ordinal, value and formatted value. They are
	 * stored as given and may be null.
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	@Override
	public String toString() {
		return "CellData [" + "ordinal=" + ordinal + ", " + "value=" + value + ", " + "formattedValue=" + formattedValue + ", " + "properties=" + properties + "]";
	}
}
