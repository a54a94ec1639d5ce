package com.syvirel.fwk.serialization;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter writing an array of strings as one comma-separated text. Reading trims each part
 * and an empty text gives an empty array.
 */
public class StringArrayAdapter extends XmlAdapter<String, String[]> {

	/** Separator of the elements */
	public static final String SEPARATOR = ",";

	@Override
	public String[] unmarshal(String text) throws Exception {
		if (text == null) {
			return null;
		}
		final String trimmed = text.trim();
		if (trimmed.isEmpty()) {
			return new String[0];
		}
		// "," is a literal regex here. split drops trailing empty parts, so "a, b," gives {"a",
		// "b"}, while "a,,b" keeps an empty middle part.
		final String[] parts = trimmed.split(SEPARATOR);
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	@Override
	public String marshal(String[] array) throws Exception {
		// Elements are joined without spaces: {"a", "b"} gives "a,b". An element holding a comma
		// reads back as several elements.
		return array == null ? null : String.join(SEPARATOR, array);
	}

}
