package com.syvirel.biz.pivot.dto;

import com.syvirel.biz.pivot.impl.jaxb.GenericObjectAdapter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Transfer form of a cell of a cell set: its ordinal, its value, its formatted value, the
 * value it had before (for updates of a stream) and the values of the other cell properties
 * asked by the query.
 */
@XmlSeeAlso(VectorDTO.class)
@XmlType
public class CellDTO implements Externalizable {

	/** serialVersionUID */
	private static final long serialVersionUID = 1528374063829011370L;

	protected int ordinal;
	protected Object value;
	protected String formattedValue;
	protected Object previousValue;
	protected List<Object> properties;

	/** Constructor for serialization */
	public CellDTO() {
	}

	public CellDTO(int ordinal, Object value, String formattedValue, Object previousValue) {
		// With this constructor the cell carries no other properties: they stay null.
		this(ordinal, value, formattedValue, previousValue, null);
	}

	public CellDTO(int ordinal, Object value, String formattedValue, Object previousValue, List<Object> properties) {
		this.ordinal = ordinal;
		this.value = value;
		this.formattedValue = formattedValue;
		this.previousValue = previousValue;
		this.properties = properties;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	@XmlJavaTypeAdapter(GenericObjectAdapter.class)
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

	@XmlJavaTypeAdapter(GenericObjectAdapter.class)
	public Object getPreviousValue() {
		return previousValue;
	}

	public void setPreviousValue(Object previousValue) {
		this.previousValue = previousValue;
	}

	public List<Object> getProperties() {
		return properties;
	}

	public void setProperties(List<Object> properties) {
		this.properties = properties;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The order, ordinal, value, formatted value, previous value, then properties, must match
		// readExternal. CellSetDTO calls these methods directly, so changing them also changes the
		// cell set stream.
		out.writeInt(ordinal);
		out.writeObject(value);
		out.writeObject(formattedValue);
		out.writeObject(previousValue);
		out.writeObject(properties);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.ordinal = in.readInt();
		this.value = in.readObject();
		// Anything other than a String or null in this slot throws ClassCastException.
		this.formattedValue = (String) in.readObject();
		this.previousValue = in.readObject();
		this.properties = (List<Object>) in.readObject();
	}

	@Override
	public String toString() {
		// The previous value is shown only when it is not null, so a null previous value and an
		// absent one print alike.
		return "Cell " + ordinal + ": " + value + (previousValue == null ? "" : " (was " + previousValue + ")");
	}
}
