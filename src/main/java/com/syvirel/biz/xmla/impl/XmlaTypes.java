package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.IXmlaAttribute;
import com.syvirel.biz.xmla.IXmlaComplexType;
import com.syvirel.biz.xmla.IXmlaSimpleType;
import com.syvirel.biz.xmla.IXmlaType;
import com.syvirel.biz.xmla.constants.DBTYPEENUM;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * The XMLA types of properties, rowset columns and restrictions: their XML schema type, their OLE
 * DB type and how a value is read from its text form.
 */
public class XmlaTypes {

	/** Text */
	public static final IXmlaSimpleType<java.lang.String> String = new SimpleType<>("xsd:string", DBTYPEENUM.DBTYPE_WSTR, s -> s);

	/** Type not known in advance: the text is kept as it is */
	public static final IXmlaSimpleType<java.lang.String> Unknown = new SimpleType<>("xsd:string", DBTYPEENUM.DBTYPE_VARIANT, s -> s);

	/** Boolean, "true"/"1" or "false"/"0" */
	public static final IXmlaSimpleType<java.lang.Boolean> Boolean = new SimpleType<>("xsd:boolean", DBTYPEENUM.DBTYPE_BOOL,
			s -> "1".equals(s.trim()) || java.lang.Boolean.parseBoolean(s.trim()));

	/** Signed 16 bits integer */
	public static final IXmlaSimpleType<java.lang.Short> Short = new SimpleType<>("xsd:short", DBTYPEENUM.DBTYPE_I2, s -> java.lang.Short.valueOf(s.trim()));

	/** Unsigned 16 bits integer */
	public static final IXmlaSimpleType<java.lang.Integer> UnsignedShort = new SimpleType<>("xsd:unsignedShort", DBTYPEENUM.DBTYPE_UI2, s -> java.lang.Integer.valueOf(s.trim()));

	/** Signed 32 bits integer */
	public static final IXmlaSimpleType<java.lang.Integer> Integer = new SimpleType<>("xsd:int", DBTYPEENUM.DBTYPE_I4, s -> java.lang.Integer.valueOf(s.trim()));

	/** Unsigned 32 bits integer */
	public static final IXmlaSimpleType<java.lang.Long> UnsignedInteger = new SimpleType<>("xsd:unsignedInt", DBTYPEENUM.DBTYPE_UI4, s -> java.lang.Long.valueOf(s.trim()));

	/** Signed 64 bits integer */
	public static final IXmlaSimpleType<java.lang.Long> Long = new SimpleType<>("xsd:long", DBTYPEENUM.DBTYPE_I8, s -> java.lang.Long.valueOf(s.trim()));

	/** Unsigned 64 bits integer */
	public static final IXmlaSimpleType<java.lang.Long> UnsignedLong = new SimpleType<>("xsd:unsignedLong", DBTYPEENUM.DBTYPE_UI8, s -> java.lang.Long.valueOf(s.trim()));

	/** Double precision floating point number */
	public static final IXmlaSimpleType<java.lang.Double> Double = new SimpleType<>("xsd:double", DBTYPEENUM.DBTYPE_R8, s -> java.lang.Double.valueOf(s.trim()));

	/** Date and time, kept in its text form */
	public static final IXmlaSimpleType<java.lang.String> DateTime = new SimpleType<>("xsd:dateTime", DBTYPEENUM.DBTYPE_DBTIMESTAMP, s -> s);

	/** Globally unique identifier */
	public static final IXmlaSimpleType<UUID> Guid = new SimpleType<>("uuid", DBTYPEENUM.DBTYPE_GUID, s -> UUID.fromString(s.trim()));

	/** The restrictions of a schema rowset: an array of (Name, Type) pairs */
	public static final IXmlaComplexType Restrictions = new ComplexType(true,
			new Attribute("Name", String, false),
			new Attribute("Type", String, false));

	/**
	 * An XMLA simple type.
	 * 
	 * @param <T> the class of the values read from text
	 */
	public static class SimpleType<T> implements IXmlaSimpleType<T> {

		/** XML schema type */
		protected final java.lang.String xmlType;

		/** OLE DB type */
		protected final DBTYPEENUM dbType;

		/** Reads a value from its text form */
		protected final Function<java.lang.String, T> parser;

		/**
		 * Constructor
		 * 
		 * @param xmlType the XML schema type
		 * @param dbType the OLE DB type
		 * @param parser reads a value from its text form
		 */
		public SimpleType(java.lang.String xmlType, DBTYPEENUM dbType, Function<java.lang.String, T> parser) {
			// In this class, String, Integer, Long and the like name the type constants above. The
			// java.lang classes are therefore written in full.
			this.xmlType = xmlType;
			this.dbType = dbType;
			this.parser = parser;
		}

		/**
		 * Reads a value; a null text gives null.
		 */
		@Override
		public T fromString(java.lang.String value) {
			// A null text gives null, so parsers never see null. Numeric parsers trim and then
			// throw NumberFormatException on empty or bad text. String, Unknown and DateTime keep
			// the text untrimmed. Boolean never throws: only "1" or "true" in any case, after
			// trimming, gives true, so "yes" or "" gives false.
			return value == null ? null : parser.apply(value);
		}

		@Override
		public java.lang.String getXmlType() {
			return xmlType;
		}

		@Override
		public DBTYPEENUM getDBType() {
			return dbType;
		}

		@Override
		public boolean isArray() {
			// A simple type is never an array. Arrays are carried by ComplexType, as in
			// Restrictions.
			return false;
		}

		@Override
		public java.lang.String toString() {
			return xmlType;
		}
	}

	/**
	 * An XMLA complex type: a list of named attributes.
	 */
	public static class ComplexType implements IXmlaComplexType {

		/** Whether values are arrays of this type */
		protected final boolean array;

		/** The attributes */
		protected final List<IXmlaAttribute> attributes;

		/**
		 * Constructor
		 * 
		 * @param array whether values are arrays of this type
		 * @param attributes the attributes
		 */
		public ComplexType(boolean array, IXmlaAttribute... attributes) {
			this.array = array;
			// Arrays.asList wraps the varargs array without copying. The list is read-only to
			// callers but not a separate copy.
			this.attributes = Collections.unmodifiableList(Arrays.asList(attributes));
		}

		@Override
		public boolean isArray() {
			return array;
		}

		@Override
		public List<IXmlaAttribute> getAttributes() {
			return attributes;
		}
	}

	/**
	 * An attribute of a complex type.
	 */
	public static class Attribute implements IXmlaAttribute {

		/** Name */
		protected final java.lang.String name;

		/** Type */
		protected final IXmlaType type;

		/** Whether the attribute may be absent */
		protected final boolean nullable;

		/**
		 * Constructor
		 * 
		 * @param name the name
		 * @param type the type
		 * @param nullable whether the attribute may be absent
		 */
		public Attribute(java.lang.String name, IXmlaType type, boolean nullable) {
			// The type is an XMLA type. In Restrictions, String is this class's constant, so Name
			// and Type are xsd:string attributes.
			this.name = name;
			this.type = type;
			this.nullable = nullable;
		}

		@Override
		public java.lang.String getName() {
			return name;
		}

		@Override
		public IXmlaType getType() {
			return type;
		}

		@Override
		public boolean getNullable() {
			return nullable;
		}
	}

}
