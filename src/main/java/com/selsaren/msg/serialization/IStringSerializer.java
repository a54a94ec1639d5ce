package com.selsaren.msg.serialization;

import com.syvirel.fwk.serialization.SerializerException;

/**
 * Writes objects as text.
 */
public interface IStringSerializer {

	/**
	 * @param object the object to write
	 * @return its text
	 * @throws SerializerException if the object cannot be written
	 */
	String serialize(Object object) throws SerializerException;

}
