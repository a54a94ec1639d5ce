package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.IRequestUnmarshaller;
import com.syvirel.biz.xmla.IResponseMarshaller;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Helpers of the XMLA servlet: choice of the request unmarshaller and of the response marshaller
 * from the content types, and encoding of names into XML element names.
 */
public class XmlaUtil {

	/** Key of the binary XML response marshaller */
	public static final String BINARY_XML_CONTENT_TYPE = "application/sx";

	/**
	 * Media type of a content type or of an element of an Accept header: lower case, without its
	 * parameters.
	 * 
	 * @param contentType a content type, may be null
	 * @return its media type, null for a null or empty content type
	 */
	public static String mediaType(String contentType) {
		if (contentType == null) {
			return null;
		}
		int semicolon = contentType.indexOf(';');
		// For example, " Text/XML; charset=utf-8" gives "text/xml". A content type of only
		// parameters, like ";q=1", gives null.
		String type = (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim().toLowerCase(Locale.ENGLISH);
		return type.isEmpty() ? null : type;
	}

	/**
	 * Finds the unmarshaller of a request content type: the one registered under its media type.
	 * 
	 * @param contentType the content type of the request
	 * @return the factory of the unmarshaller, null when no unmarshaller reads that content type
	 */
	public static IFactoryValue<IRequestUnmarshaller> lookupUnmarshaller(String contentType) {
		String type = mediaType(contentType);
		if (type == null) {
			return null;
		}
		IExtendedPlugin<IRequestUnmarshaller> plugin = Registry.getExtendedPlugin(IRequestUnmarshaller.class);
		// A media type with no registered unmarshaller gives null rather than an exception.
		return plugin.isValid(type) ? plugin.valueOf(type) : null;
	}

	/**
	 * The keys of the response marshallers the client accepts, in the order of its preference.
	 * A binary reply only has the binary XML marshaller. Otherwise they are the media types of
	 * the Accept header that have a marshaller; when the header accepts any type (or is absent),
	 * the servlet's response content type comes first.
	 * 
	 * @param accept the Accept header of the request, may be null
	 * @param responseContentType the configured content type of the responses
	 * @param binary whether the reply is in binary XML
	 * @return the marshaller keys, possibly empty
	 */
	public static Set<Object> getSupportedMarshallerKeys(String accept, String responseContentType, boolean binary) {
		Set<Object> keys = new LinkedHashSet<>();
		if (binary) {
			// A binary reply ignores both the Accept header and the configured content type.
			keys.add(BINARY_XML_CONTENT_TYPE);
			return keys;
		}
		IExtendedPlugin<IResponseMarshaller> plugin = Registry.getExtendedPlugin(IResponseMarshaller.class);
		// An absent or blank Accept header is treated as accepting any type.
		boolean anyType = accept == null || accept.trim().isEmpty();
		if (!anyType) {
			// Quality values are dropped with the parameters, so the header's order alone sets the
			// preference.
			for (String element : accept.split(",")) {
				String type = mediaType(element);
				if (type == null) {
					continue;
				}
				if ("*/*".equals(type)) {
					anyType = true;
				} else if (plugin.isValid(type)) {
					keys.add(type);
				}
			}
		}
		if (anyType) {
			String type = mediaType(responseContentType);
			Set<Object> first = new LinkedHashSet<>();
			if (type != null && plugin.isValid(type)) {
				first.add(type);
			}
			first.addAll(keys);
			keys = first;
		}
		return keys;
	}

	/**
	 * Creates the marshaller of the first key that has one.
	 * 
	 * @param keys marshaller keys, by order of preference
	 * @return a new marshaller, null when no key has one
	 */
	public static IResponseMarshaller selectMarshaller(Set<Object> keys) {
		IExtendedPlugin<IResponseMarshaller> plugin = Registry.getExtendedPlugin(IResponseMarshaller.class);
		for (Object key : keys) {
			if (plugin.isValid(key)) {
				// Each call creates a new marshaller.
				return plugin.valueOf(key).create();
			}
		}
		return null;
	}

	/**
	 * Encodes a name into a valid XML element name: each character that cannot stand at its place
	 * in a name, and the underscore of a "_x" that could be read as an escape, becomes _xHHHH_
	 * with HHHH its UTF-16 code in hexadecimal. A space gives _x0020_.
	 * 
	 * @param name the name
	 * @return the element name
	 */
	public static String encodeElementName(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); ++i) {
			char c = name.charAt(i);
			boolean valid = i == 0 ? isNameStart(c) : isNameChar(c);
			// An underscore before x or X is escaped, so an input already holding "_x0020_"
			// becomes "_x005F_x0020_" and is not read back as a space.
			if (c == '_' && i + 1 < name.length() && (name.charAt(i + 1) == 'x' || name.charAt(i + 1) == 'X')) {
				valid = false;
			}
			if (valid) {
				sb.append(c);
			} else {
				// Escapes are per UTF-16 unit, so a character outside the BMP gives two escapes. A
				// leading digit escapes too, e.g. "1a" gives "_x0031_a".
				sb.append(String.format("_x%04X_", (int) c));
			}
		}
		return sb.toString();
	}

	private static boolean isNameStart(char c) {
		// Unicode letters count, not only ASCII.
		return Character.isLetter(c) || c == '_';
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
	}

}
