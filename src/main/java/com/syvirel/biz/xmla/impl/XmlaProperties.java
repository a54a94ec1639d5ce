package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.IXmlaProperty;
import com.syvirel.biz.xmla.IXmlaProperty.AccessType;
import com.syvirel.biz.xmla.IXmlaProperty.Usage;

/**
 * The standard XMLA properties and the values of the enumerated ones.
 */
public class XmlaProperties {

	/** Values of the AxisFormat property */
	public enum AxisFormatValue {
		/**
		 * The constant names are the XMLA value texts. Defaults below use name(), so renaming a
		 * constant changes the default value.
		 */
		TupleFormat, ClusterFormat, CustomFormat
	}

	/** Values of the Format property */
	public enum FormatValue {
		Tabular, Multidimensional, Native
	}

	/** Values of the Content property */
	public enum ContentValue {
		None, Schema, Data, SchemaData
	}

	public static final IXmlaProperty AxisFormat = new XmlaProperty("AxisFormat",
			"Format of the axes of a multidimensional dataset: TupleFormat, ClusterFormat or CustomFormat.",
			XmlaTypes.String, AccessType.Write, Usage.ExecuteOnly, false, null);

	/**
	 * BeginRange and EndRange both default to -1, so with neither given, all cells are returned.
	 */
	public static final IXmlaProperty BeginRange = new XmlaProperty("BeginRange",
			"Ordinal of the first cell to return, -1 for all cells.",
			XmlaTypes.Integer, AccessType.Write, Usage.ExecuteOnly, false, -1);

	public static final IXmlaProperty Catalog = new XmlaProperty("Catalog",
			"The catalog the request applies to.",
			XmlaTypes.String, AccessType.ReadWrite, Usage.ExecuteAndDiscover, false, null);

	/**
	 * The type is String, so the default is stored as the text "SchemaData", not as the enum
	 * constant.
	 */
	public static final IXmlaProperty Content = new XmlaProperty("Content",
			"What the reply holds: None, Schema, Data or SchemaData.",
			XmlaTypes.String, AccessType.Write, Usage.ExecuteAndDiscover, false, ContentValue.SchemaData.name());

	public static final IXmlaProperty DataSourceInfo = new XmlaProperty("DataSourceInfo",
			"The data source the request applies to.",
			XmlaTypes.String, AccessType.ReadWrite, Usage.ExecuteAndDiscover, false, null);

	/**
	 * Requests are matched on the name string, not on the field name, and keys ignore case.
	 */
	public static final IXmlaProperty DbpropMsmdSubQueries = new XmlaProperty("DbpropMsmdSubqueries",
			"Level of support of subqueries.",
			XmlaTypes.Integer, AccessType.ReadWrite, Usage.ExecuteAndDiscover, false, 1);

	public static final IXmlaProperty EndRange = new XmlaProperty("EndRange",
			"Ordinal of the last cell to return, -1 for all cells.",
			XmlaTypes.Integer, AccessType.Write, Usage.ExecuteOnly, false, -1);

	/**
	 * The only required property here, with default "Native".
	 */
	public static final IXmlaProperty Format = new XmlaProperty("Format",
			"Format of the reply: Tabular, Multidimensional or Native.",
			XmlaTypes.String, AccessType.Write, Usage.ExecuteAndDiscover, true, FormatValue.Native.name());

	/**
	 * A default must be of the class the type reads into, because the helper casts it directly.
	 * UnsignedInteger reads Long, hence 1033L and 0L; Integer reads Integer, hence plain int
	 * literals.
	 */
	public static final IXmlaProperty LocaleIdentifier = new XmlaProperty("LocaleIdentifier",
			"Locale identifier of the request.",
			XmlaTypes.UnsignedInteger, AccessType.ReadWrite, Usage.ExecuteAndDiscover, false, 1033L);

	public static final IXmlaProperty MdpropMdxDrillFunctions = new XmlaProperty("MdpropMdxDrillFunctions",
			"Level of support of the MDX drill functions.",
			XmlaTypes.Integer, AccessType.Read, Usage.DiscoverOnly, false, 0);

	public static final IXmlaProperty MdpropMdxNamedSets = new XmlaProperty("MdpropMdxNamedSets",
			"Level of support of named sets.",
			XmlaTypes.Integer, AccessType.Read, Usage.DiscoverOnly, false, 15);

	public static final IXmlaProperty MdpropMdxSubqueries = new XmlaProperty("MdpropMdxSubqueries",
			"Level of support of subqueries.",
			XmlaTypes.Integer, AccessType.Read, Usage.DiscoverOnly, false, 1);

	public static final IXmlaProperty MDXSupport = new XmlaProperty("MDXSupport",
			"Level of support of MDX.",
			XmlaTypes.String, AccessType.Read, Usage.DiscoverOnly, false, "Core");

	/**
	 * No default: when absent, the helper gives null even with default values on.
	 */
	public static final IXmlaProperty Password = new XmlaProperty("Password",
			"The password of the request.",
			XmlaTypes.String, AccessType.Write, Usage.ExecuteAndDiscover, false, null);

	public static final IXmlaProperty ProviderName = new XmlaProperty("ProviderName",
			"The name of the provider.",
			XmlaTypes.String, AccessType.Read, Usage.DiscoverOnly, false, "SyviRel ActivePivot");

	public static final IXmlaProperty ProviderVersion = new XmlaProperty("ProviderVersion",
			"The version of the provider.",
			XmlaTypes.String, AccessType.Read, Usage.DiscoverOnly, false, null);

	public static final IXmlaProperty StateSupport = new XmlaProperty("StateSupport",
			"Support of sessions: None or Sessions.",
			XmlaTypes.String, AccessType.Read, Usage.DiscoverOnly, false, "Sessions");

	/**
	 * 0 means no time out, not an immediate one.
	 */
	public static final IXmlaProperty Timeout = new XmlaProperty("Timeout",
			"Number of seconds before the request times out, 0 for no time out.",
			XmlaTypes.UnsignedInteger, AccessType.ReadWrite, Usage.ExecuteAndDiscover, false, 0L);

	public static final IXmlaProperty UserName = new XmlaProperty("UserName",
			"The user name of the request.",
			XmlaTypes.String, AccessType.ReadWrite, Usage.ExecuteAndDiscover, false, null);

}
