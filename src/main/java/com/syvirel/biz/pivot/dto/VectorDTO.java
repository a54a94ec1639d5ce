package com.syvirel.biz.pivot.dto;

import com.selsaren.vector.IVector;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Transfer form of a vector: its values, in order.
 */
@XmlType
public class VectorDTO implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = -3060954318117305208L;

	protected Object[] values;

	/** Constructor for serialization */
	public VectorDTO() {
	}

	/**
	 * The array is kept as given, not copied.
	 */
	public VectorDTO(Object[] values) {
		this.values = values;
	}

	/**
	 * Copies the values of a vector into a new DTO.
	 *
	 * @param vector the vector to wrap
	 * @return the DTO holding the values of the vector
	 */
	public static VectorDTO wrap(IVector vector) {
		// The array is handled as a plain Object because it may hold primitives, which cannot be
		// cast to Object[]. java.lang.reflect.Array boxes each element, so an int array {1, 2}
		// becomes Integer 1 and Integer 2.
		final Object array = vector.toArray();
		final int length = Array.getLength(array);
		final Object[] values = new Object[length];
		for (int i = 0; i < length; i++) {
			values[i] = Array.get(array, i);
		}
		return new VectorDTO(values);
	}

	@XmlElement(name = "value")
	public Object[] getValues() {
		return values;
	}

	public void setValues(Object[] values) {
		this.values = values;
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
