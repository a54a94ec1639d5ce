package com.selsaren.store.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.types.impl.PluginValue;

import java.io.IOException;

/**
 * An example of entity parser class
 * 
 *
 */
public class JsonFieldParser extends PluginValue implements IParser<Object> {

	/**
	 * Required because PluginValue is serializable.
	 */
	private static final long serialVersionUID = -88619692399827158L;

	@Override
	public String description() {
		return "Json Book id parser";
	}

	@Override
	public Object key() {
		// This key identifies the parser when it is registered as a plugin value.
		return "JSON_BOOK_ID";
	}

	/** Class used to parse the json string as */
	protected final Class<?> classType;

	/**
	 * Constructor.
	 * 
	 * @param classType class type of the field type
	 */
	public JsonFieldParser(Class<?> classType) {
		this.classType = classType;
	}

	@Override
	public Object parse(CharSequence s) throws NumberFormatException {
		String toParse = s.toString();

		// A new ObjectMapper is created on every parse call.
		final ObjectMapper mapper = new ObjectMapper();
		Object parsedObject = null;
		try {
			// The text must be JSON that can be deserialised into classType, for example a quoted
			// string or an object with matching properties.
			parsedObject = mapper.readValue(toParse, classType);
		} catch (IOException e) {
			// The IOException is wrapped in an unchecked exception, which the condition compiler
			// reports as a bad argument.
			throw new QuartetRuntimeException("Could not parse BookId with sequence " + toParse, e);
		}

		return parsedObject;
	}

}
