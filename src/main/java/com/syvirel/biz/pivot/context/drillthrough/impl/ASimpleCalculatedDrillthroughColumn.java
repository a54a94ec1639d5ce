package com.syvirel.biz.pivot.context.drillthrough.impl;

import java.util.Properties;

/**
 * Base class of the calculated drillthrough columns computed from one underlying field: the value
 * of the field goes through {@link #evaluate(Object)}.
 */
public abstract class ASimpleCalculatedDrillthroughColumn extends ACalculatedDrillthroughColumn {
	private static final long serialVersionUID = -1969806262553893815L;

	/**
	 * Builds a column.
	 *
	 * @param name the name of the column
	 * @param fields the underlying field (the first one is used)
	 * @param properties the properties of the column
	 */
	public ASimpleCalculatedDrillthroughColumn(String name, String fields, Properties properties) {
		super(name, fields, properties);
	}

	/**
	 * The array itself must not be null, since only its length is tested before reading values[0].
	 */
	@Override
	public Object evaluate(Object[] values) {
		// Only the first underlying field counts; without field the value is null.
		return evaluate(values.length == 0 ? null : values[0]);
	}

	/**
	 * Computes the value of the column from the value of its underlying field.
	 *
	 * @param value the value of the underlying field
	 * @return the value of the column
	 */
	protected abstract Object evaluate(Object value);
}
