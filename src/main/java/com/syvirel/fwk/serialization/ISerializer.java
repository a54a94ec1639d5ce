package com.syvirel.fwk.serialization;

import java.io.Writer;

/**
 * Writes objects as text and reads them back.
 */
public interface ISerializer {

	/**
	 * @param object the object to write
	 * @param writer where to write it
	 * @throws SerializerException if the object cannot be written
	 */
	void serialize(Object object, Writer writer) throws SerializerException;

	/**
	 * @param source the text to read: a {@link String} holding it, or a
	 *        {@link java.io.InputStream}, {@link java.io.Reader}, {@link java.net.URL} or
	 *        {@link java.io.File} giving it
	 * @return the object read
	 * @throws SerializerException if the source cannot be read
	 */
	Object deserialize(Object source) throws SerializerException;

}
