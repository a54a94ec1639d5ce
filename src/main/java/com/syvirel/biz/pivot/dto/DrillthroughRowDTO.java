package com.syvirel.biz.pivot.dto;

import com.syvirel.biz.pivot.impl.jaxb.GenericArrayAdapter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Transfer form of a drillthrough row: its ordinal and its content (null for a removed row).
 */
@XmlSeeAlso(VectorDTO.class)
@XmlType
public class DrillthroughRowDTO implements Externalizable {

	/** serialVersionUID */
	private static final long serialVersionUID = -1722869960498624032L;

	/**
	 * content is null for a removed row. It is written as an object, so null survives the round
	 * trip.
	 */
	protected int ordinal;
	protected Object[] content;

	/** Constructor for serialization */
	public DrillthroughRowDTO() {
	}

	public DrillthroughRowDTO(int ordinal, Object[] content) {
		this.ordinal = ordinal;
		this.content = content;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	@XmlJavaTypeAdapter(GenericArrayAdapter.class)
	public Object[] getContent() {
		return content;
	}

	public void setContent(Object[] content) {
		this.content = content;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The order (ordinal, then content) must match readExternal. DrillthroughResultDTO calls
		// these two methods directly for each of its rows.
		out.writeInt(ordinal);
		out.writeObject(content);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.ordinal = in.readInt();
		this.content = (Object[]) in.readObject();
	}

	@Override
	public String toString() {
		// A removed row prints as its ordinal followed by null.
		return ordinal + " " + Arrays.toString(content);
	}
}
