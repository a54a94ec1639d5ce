package com.syvirel.biz.pivot.impl.jaxb;

import com.selsaren.vector.IVector;
import com.syvirel.biz.pivot.dto.VectorDTO;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * A JAXB adapter that converts an object into a DTO. If not needed, returns the
 * object as is.
 * 
 * 
 */
public class GenericObjectAdapter extends XmlAdapter<Object, Object> {

	@Override
	public Object marshal(Object o) throws Exception {
		return doMarshal(o);
	}

	@Override
	public Object unmarshal(Object o) throws Exception {
		// No reverse conversion is done, so a VectorDTO stays a VectorDTO after unmarshalling.
		return o;

	}

	/**
	 * Vectors become VectorDTOs; any other value, including null, is returned unchanged.
	 */
	public static Object doMarshal(Object o) throws Exception {
		// Convert certain objects into DTOs for serialization
		if (o instanceof IVector) {
			return VectorDTO.wrap((IVector) o);
		}

		return o;
	}

}
