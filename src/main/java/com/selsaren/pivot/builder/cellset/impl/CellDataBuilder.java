/*
 * Mutable holder for one cell's ordinal, raw value, formatted value and property map. Each
 * with-method overwrites one field, and build() passes them all to CellData, with unset fields
 * arriving as 0 or null.
 */
package com.selsaren.pivot.builder.cellset.impl;

import com.selsaren.pivot.json.cellset.CellData;

import java.util.Map;

public class CellDataBuilder {

	public int ordinal;

	public Object value;

	public String formattedValue;

	public Map<String, Object> properties;

	public CellDataBuilder withOrdinal(int ordinal) {
		this.ordinal = ordinal;
		return this;
	}

	public CellDataBuilder withValue(Object value) {
		this.value = value;
		return this;
	}

	public CellDataBuilder withFormattedValue(String formattedValue) {
		this.formattedValue = formattedValue;
		return this;
	}

	public CellDataBuilder withProperties(Map<String, Object> properties) {
		this.properties = properties;
		return this;
	}

	public CellData build() {
		return new CellData(ordinal, value, formattedValue, properties);
	}
}
