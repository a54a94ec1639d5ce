package com.syvirel.biz.pivot.dto;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.impl.jaxb.GenericMapAdapter;
import com.syvirel.biz.pivot.impl.jaxb.LocationAdapter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Transfer form of an aggregate: a location and the values of the measures asked at that
 * location, keyed by the measure names (or aliases) of the query.
 */
@XmlSeeAlso(VectorDTO.class)
@XmlType
public class AggregateDTO implements Externalizable {

	/** serialVersionUID */
	private static final long serialVersionUID = -6384180451893925043L;

	protected ILocation location;
	protected Map<String, Object> values;

	/** Constructor for serialization */
	public AggregateDTO() {
	}

	public AggregateDTO(ILocation location, Map<String, Object> values) {
		this.location = location;
		this.values = values;
	}

	@XmlJavaTypeAdapter(LocationAdapter.class)
	public ILocation getLocation() {
		return location;
	}

	public void setLocation(ILocation location) {
		this.location = location;
	}

	@XmlJavaTypeAdapter(GenericMapAdapter.class)
	public Map<String, Object> getValues() {
		return values;
	}

	public void setValues(Map<String, Object> values) {
		this.values = values;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The write order, location then values, must match readExternal exactly. Changing one
		// without the other corrupts the stream.
		out.writeObject(location);
		out.writeObject(values);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.location = (ILocation) in.readObject();
		// The cast checks only that a Map arrives. Key and value types are not checked, so a wrong
		// map fails later, where it is used.
		this.values = (Map<String, Object>) in.readObject();
	}

	@Override
	public String toString() {
		return location + "=" + values;
	}
}
