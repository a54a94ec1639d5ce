package com.selsaren.jackson.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.syvirel.fwk.serialization.SerializerException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * JSON serialization through one shared Jackson {@link ObjectMapper}.
 * <p>
 * Modules registered on {@link #getObjectMapper()} apply to every later use of the mapper.
 */
public class JacksonSerializer {

	/** The shared mapper */
	protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	private JacksonSerializer() {}

	/**
	 * @return the shared mapper
	 */
	public static ObjectMapper getObjectMapper() {
		// This is the shared mapper, so any configuration change affects every later serialize and
		// deserialize call.
		return OBJECT_MAPPER;
	}

	/**
	 * @param object the object to write
	 * @return the JSON text of the object
	 * @throws SerializerException if the object cannot be written
	 */
	public static String serialize(Object object) throws SerializerException {
		try {
			return OBJECT_MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			// A null object gives "null" in the message.
			throw new SerializerException("Cannot serialize " + (object == null ? null : object.getClass().getName()) + " to JSON.", e);
		}
	}

	/**
	 * Writes the JSON text of an object.
	 *
	 * @param object the object to write
	 * @param writer where to write
	 * @throws SerializerException if the object cannot be written
	 */
	public static void serialize(Object object, Writer writer) throws SerializerException {
		try {
			// With Jackson's defaults, the writer is closed after writing.
			OBJECT_MAPPER.writeValue(writer, object);
		} catch (IOException e) {
			// The IOException covers both JSON failures and failures of the writer.
			throw new SerializerException("Cannot serialize " + (object == null ? null : object.getClass().getName()) + " to JSON.", e);
		}
	}

	/**
	 * Reads an object from its JSON text.
	 *
	 * @param klass the class of the object
	 * @param reader where to read
	 * @return the object
	 * @throws SerializerException if the text cannot be read as such an object
	 */
	public static <T> T deserialize(Class<T> klass, Reader reader) throws SerializerException {
		try {
			// With Jackson's defaults, the reader is closed after reading.
			return OBJECT_MAPPER.readValue(reader, klass);
		} catch (IOException e) {
			throw new SerializerException("Cannot deserialize JSON to " + klass.getName() + ".", e);
		}
	}

}
