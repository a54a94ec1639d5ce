package com.selsaren.store;

/**
 * Types of the values of record fields.
 * <p>
 * A type is a content type (a multiple of 16) to which flags are added in the lower bits:
 * {@link #DICTIONARY_FLAG} when the values are kept in a dictionary, {@link #ARRAY_FLAG} when the
 * values are arrays of the content type.
 *
 */
public class Types {

	/** Flag: the values are kept in a dictionary */
	public static final int DICTIONARY_FLAG = 1;
	/** Flag: the values are arrays (vectors) of the content type */
	public static final int ARRAY_FLAG = 2;
	/** Mask of the flags */
	protected static final int FLAGS_MASK = 15;

	/**
	 * Content types are multiples of 16, which leaves the low four bits free for flags. For
	 * example, TYPE_INT | DICTIONARY_FLAG | ARRAY_FLAG is 51, and getContentType(51) gives back
	 * 48.
	 */
	public static final int TYPE_BOOLEAN = 0;
	public static final int TYPE_INT = 48;
	public static final int TYPE_LONG = 64;
	public static final int TYPE_FLOAT = 80;
	public static final int TYPE_DOUBLE = 96;
	public static final int TYPE_OBJECT = 128;
	public static final int TYPE_STRING = 144;

	private Types() {}

	/** @return the content type of a type, without its flags */
	public static int getContentType(int type) {
		return type & ~FLAGS_MASK;
	}

	/** @return true when the values of this type are kept in a dictionary */
	public static boolean isDictionary(int type) {
		return (type & DICTIONARY_FLAG) != 0;
	}

	/** @return true when the values of this type are arrays */
	public static boolean isArray(int type) {
		return (type & ARRAY_FLAG) != 0;
	}

	/** @return the type without its dictionary flag */
	public static int undictionarize(int type) {
		return type & ~DICTIONARY_FLAG;
	}

	/**
	 * The type in which values are physically held: dictionarized values are held as their int
	 * position, arrays as objects.
	 *
	 * @return the physical type
	 */
	public static int getPhysicalType(int type) {
		// The dictionary test comes first, so a dictionarized array is held as an int position,
		// not as an object.
		if (isDictionary(type)) {
			return TYPE_INT;
		} else if (isArray(type)) {
			return TYPE_OBJECT;
		}
		return getContentType(type);
	}

	/** @return the name of the content type */
	public static String getContentTypeString(int type) {
		switch (getContentType(type)) {
		case TYPE_BOOLEAN: return "boolean";
		case TYPE_INT: return "int";
		case TYPE_LONG: return "long";
		case TYPE_FLOAT: return "float";
		case TYPE_DOUBLE: return "double";
		case TYPE_STRING: return "String";
		case TYPE_OBJECT: return "Object";
		default: return "Unknown(" + getContentType(type) + ")";
		}
	}

	/** @return the name of the type: its content type, followed by [] for arrays */
	public static String getTypeString(int type) {
		String s = getContentTypeString(type);
		return isArray(type) ? s + "[]" : s;
	}

	/** @return the name of the type, as {@link #getTypeString(int)} */
	public static String toString(int type) {
		return getTypeString(type);
	}

	/** @return the class of the values of a type */
	public static Class<?> getTypeClass(int type) {
		if (isArray(type)) {
			switch (getContentType(type)) {
			case TYPE_BOOLEAN: return boolean[].class;
			case TYPE_INT: return int[].class;
			case TYPE_LONG: return long[].class;
			case TYPE_FLOAT: return float[].class;
			case TYPE_DOUBLE: return double[].class;
			case TYPE_STRING: return String[].class;
			default: return Object[].class;
			}
		}
		switch (getContentType(type)) {
		case TYPE_BOOLEAN: return boolean.class;
		case TYPE_INT: return int.class;
		case TYPE_LONG: return long.class;
		case TYPE_FLOAT: return float.class;
		case TYPE_DOUBLE: return double.class;
		case TYPE_STRING: return String.class;
		default: return Object.class;
		}
	}

	/**
	 * Parses a type name as written in field descriptions: boolean, int/integer, long,
	 * float, double, String, Object (any other name), each possibly followed by [].
	 *
	 * @return the type
	 */
	public static int parseType(String typeName) {
		// A null name gives Object. The [] suffix is removed before the lower-cased match, so
		// "Int[]" gives TYPE_INT | ARRAY_FLAG, and any unknown name falls to Object.
		String name = typeName == null ? "Object" : typeName.trim();
		int flags = 0;
		if (name.endsWith("[]")) {
			flags = ARRAY_FLAG;
			name = name.substring(0, name.length() - 2);
		}
		switch (name.toLowerCase()) {
		case "boolean": return TYPE_BOOLEAN | flags;
		case "int": case "integer": return TYPE_INT | flags;
		case "long": return TYPE_LONG | flags;
		case "float": return TYPE_FLOAT | flags;
		case "double": return TYPE_DOUBLE | flags;
		case "string": return TYPE_STRING | flags;
		default: return TYPE_OBJECT | flags;
		}
	}

	/** @return the default value of the primitive types, null for the others */
	public static Object getDefaultValue(int type) {
		// Arrays default to null, whatever their content type, as do String and Object fields.
		if (isArray(type)) {
			return null;
		}
		switch (getContentType(type)) {
		case TYPE_BOOLEAN: return Boolean.FALSE;
		case TYPE_INT: return 0;
		case TYPE_LONG: return 0L;
		case TYPE_FLOAT: return 0f;
		case TYPE_DOUBLE: return 0d;
		default: return null;
		}
	}

	/** @return true when the values of a type are primitive */
	public static boolean isPrimitive(int type) {
		// A dictionarized field counts as primitive whatever its content type, since it is held as
		// an int position.
		if (isDictionary(type)) {
			return true;
		}
		int content = getContentType(type);
		return !isArray(type) && content != TYPE_OBJECT && content != TYPE_STRING;
	}

	/**
	 * Converts a value to the class of a type: numbers to the right boxed number, text to
	 * numbers or booleans when the type asks for them.
	 *
	 * @return the converted value
	 */
	public static Object convert(int type, Object value) {
		// Arrays are returned as they are; their elements are never converted.
		if (value == null || isArray(type)) {
			return value;
		}
		switch (getContentType(type)) {
		case TYPE_BOOLEAN:
			// Boolean.valueOf gives false for any text other than "true" in any case, without
			// failing.
			return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
		case TYPE_INT:
			// Text is trimmed before parsing, and a number of another class is narrowed, so a
			// Double 3.9 gives 3. Text that is not a number throws NumberFormatException.
			return value instanceof Number ? (Object) ((Number) value).intValue() : (Object) Integer.valueOf(value.toString().trim());
		case TYPE_LONG:
			return value instanceof Number ? (Object) ((Number) value).longValue() : (Object) Long.valueOf(value.toString().trim());
		case TYPE_FLOAT:
			return value instanceof Number ? (Object) ((Number) value).floatValue() : (Object) Float.valueOf(value.toString().trim());
		case TYPE_DOUBLE:
			return value instanceof Number ? (Object) ((Number) value).doubleValue() : (Object) Double.valueOf(value.toString().trim());
		case TYPE_STRING:
			return value.toString();
		default:
			return value;
		}
	}

}
