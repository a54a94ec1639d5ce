package com.syvirel.biz.pivot.definitions.impl;

import com.selsaren.store.Types;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetType;
import com.syvirel.fwk.impl.Property;

/**
 * Default implementation of {@link IField}: a property that reads a value, the type of the value
 * and the value to use when there is none.
 *
 * @param <T> the type of the default value
 */
@QuartetType(intf = IField.class, description = "Default field implementation")
public class Field<T> implements IField {
	private static final long serialVersionUID = 1929375519434788447L;

	/** The property that reads the value. */
	protected IProperty property;

	/** The type of the value, one of the {@link Types} constants. */
	protected int dataType;

	/** The value to use when there is none. */
	protected T defaultValue;

	/**
	 * Builds a field of objects without default value.
	 *
	 * @param property the property that reads the value
	 */
	public Field(IProperty property) {
		// TYPE_OBJECT with a null default.
		this(property, Types.TYPE_OBJECT, null);
	}

	/**
	 * Builds a field without default value.
	 *
	 * @param property the property that reads the value
	 * @param dataType the type of the value
	 */
	public Field(IProperty property, int dataType) {
		this(property, dataType, null);
	}

	/**
	 * Builds a field.
	 *
	 * @param property the property that reads the value
	 * @param dataType the type of the value
	 * @param defaultValue the value to use when there is none
	 */
	public Field(IProperty property, int dataType, T defaultValue) {
		this.property = property;
		this.dataType = dataType;
		this.defaultValue = defaultValue;
	}

	/**
	 * Builds a field whose property reads an expression.
	 *
	 * @param name the name of the field
	 * @param expression the expression its property reads
	 * @param dataType the type of the value
	 * @param defaultValue the value to use when there is none
	 */
	public Field(String name, String expression, int dataType, T defaultValue) {
		this(new Property(name, expression), dataType, defaultValue);
	}

	@Override
	public IProperty getProperty() {
		return property;
	}

	@Override
	public int getDataType() {
		return dataType;
	}

	@Override
	public T getDefault() {
		return defaultValue;
	}

	@Override
	public Class<?> getDataClass() {
		// The class is derived from the Types constant, so dataType must be one of those
		// constants.
		return Types.getTypeClass(dataType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Field<T> clone() {
		try {
			final Field<T> clone = (Field<T>) super.clone();
			if (null != property) {
				// The property is cloned, so the clone does not share it with this field. A null
				// property stays null.
				clone.property = (IProperty) property.clone();
			}
			// The default value is shared with the original, not copied.
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		// The type is printed by its Types name rather than its int code.
		return getClass().getSimpleName() + " [property=" + property + ", dataType=" + Types.getTypeString(dataType)
				+ ", default=" + defaultValue + "]";
	}
}
