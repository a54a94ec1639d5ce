package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.mdx.IMDProperty;

/**
 * The intrinsic member properties and the cell properties known by XMLA. The XMLA name is the name
 * of the property's element in a multidimensional reply.
 */
public class MDSchema_Property_Static {

	/*
	 * Member properties
	 */

	public static final IMDProperty ACTION_TYPE = member("ACTION_TYPE", "ACTION_TYPE", XmlaTypes.Integer, "Bitmask of the actions that apply to the member");

	/**
	 * Where the XMLA name differs from the name (Caption, UName, LName, LNum, DisplayInfo), the
	 * reply writer uses the XMLA name as the element name. Renaming it changes the elements of
	 * every multidimensional reply.
	 */
	public static final IMDProperty MEMBER_CAPTION = member("MEMBER_CAPTION", "Caption", XmlaTypes.String, "The caption of the member");

	public static final IMDProperty MEMBER_NAME = member("MEMBER_NAME", "MEMBER_NAME", XmlaTypes.String, "The name of the member");

	public static final IMDProperty CHILDREN_CARDINALITY = member("CHILDREN_CARDINALITY", "CHILDREN_CARDINALITY", XmlaTypes.UnsignedInteger, "The number of children of the member");

	public static final IMDProperty CUBE_NAME = member("CUBE_NAME", "CUBE_NAME", XmlaTypes.String, "The name of the cube");

	public static final IMDProperty DESCRIPTION = member("DESCRIPTION", "DESCRIPTION", XmlaTypes.String, "The description of the member");

	public static final IMDProperty DIMENSION_UNIQUE_NAME = member("DIMENSION_UNIQUE_NAME", "DIMENSION_UNIQUE_NAME", XmlaTypes.String, "The unique name of the dimension");

	public static final IMDProperty DISPLAY_INFO = member("DISPLAY_INFO", "DisplayInfo", XmlaTypes.UnsignedInteger, "Display information: children count and drill state");

	public static final IMDProperty HIERARCHY_UNIQUE_NAME = member("HIERARCHY_UNIQUE_NAME", "HIERARCHY_UNIQUE_NAME", XmlaTypes.String, "The unique name of the hierarchy");

	public static final IMDProperty IS_DATAMEMBER = member("IS_DATAMEMBER", "IS_DATAMEMBER", XmlaTypes.Boolean, "Whether the member is a data member");

	public static final IMDProperty LEVEL_NUMBER = member("LEVEL_NUMBER", "LNum", XmlaTypes.Integer, "The depth of the member's level");

	public static final IMDProperty LEVEL_UNIQUE_NAME = member("LEVEL_UNIQUE_NAME", "LName", XmlaTypes.String, "The unique name of the member's level");

	/**
	 * Unknown type, as for MEMBER_VALUE and VALUE: no fixed XML type is declared for these values.
	 */
	public static final IMDProperty MEMBER_KEY = member("MEMBER_KEY", "MEMBER_KEY", XmlaTypes.Unknown, "The key of the member");

	public static final IMDProperty MEMBER_TYPE = member("MEMBER_TYPE", "MEMBER_TYPE", XmlaTypes.Integer, "The type of the member");

	public static final IMDProperty MEMBER_UNIQUE_NAME = member("MEMBER_UNIQUE_NAME", "UName", XmlaTypes.String, "The unique name of the member");

	public static final IMDProperty MEMBER_VALUE = member("MEMBER_VALUE", "MEMBER_VALUE", XmlaTypes.Unknown, "The value of the member");

	public static final IMDProperty PARENT_COUNT = member("PARENT_COUNT", "PARENT_COUNT", XmlaTypes.UnsignedInteger, "The number of parents of the member");

	public static final IMDProperty PARENT_LEVEL = member("PARENT_LEVEL", "PARENT_LEVEL", XmlaTypes.UnsignedInteger, "The depth of the parent's level");

	public static final IMDProperty PARENT_UNIQUE_NAME = member("PARENT_UNIQUE_NAME", "PARENT_UNIQUE_NAME", XmlaTypes.String, "The unique name of the parent");

	/** Member property asked for by name but that the server does not know */
	public static final IMDProperty FAKE_MEMBER_PROP = member("FAKE_MEMBER_PROP", "FAKE_MEMBER_PROP", XmlaTypes.Unknown, "Placeholder member property");

	/*
	 * Cell properties
	 */

	public static final IMDProperty BACK_COLOR = cell("BACK_COLOR", "BackColor", XmlaTypes.UnsignedInteger, "The background color of the cell");

	/**
	 * The reply writer puts the ordinal in the CellOrdinal attribute of each Cell. It skips this
	 * very instance among the cell's child elements, so the ordinal is never written twice.
	 */
	public static final IMDProperty CELL_ORDINAL = cell("CELL_ORDINAL", "CellOrdinal", XmlaTypes.UnsignedInteger, "The ordinal of the cell");

	public static final IMDProperty FONT_FLAGS = cell("FONT_FLAGS", "FontFlags", XmlaTypes.Integer, "The font effects of the cell");

	public static final IMDProperty FONT_NAME = cell("FONT_NAME", "FontName", XmlaTypes.String, "The font of the cell");

	public static final IMDProperty FONT_SIZE = cell("FONT_SIZE", "FontSize", XmlaTypes.UnsignedShort, "The font size of the cell");

	public static final IMDProperty FORE_COLOR = cell("FORE_COLOR", "ForeColor", XmlaTypes.UnsignedInteger, "The foreground color of the cell");

	public static final IMDProperty FORMAT = cell("FORMAT", "Format", XmlaTypes.String, "The format of the cell");

	public static final IMDProperty FORMAT_STRING = cell("FORMAT_STRING", "FormatString", XmlaTypes.String, "The format string of the cell");

	public static final IMDProperty FORMATTED_VALUE = cell("FORMATTED_VALUE", "FmtValue", XmlaTypes.String, "The formatted value of the cell");

	public static final IMDProperty LANGUAGE = cell("LANGUAGE", "Language", XmlaTypes.UnsignedInteger, "The locale of the cell's format");

	public static final IMDProperty UPDATEABLE = cell("UPDATEABLE", "Updateable", XmlaTypes.UnsignedInteger, "Whether the cell can be updated");

	/**
	 * Unknown type: the values are written by their text, whatever their Java type.
	 */
	public static final IMDProperty VALUE = cell("VALUE", "Value", XmlaTypes.Unknown, "The value of the cell");

	/** Cell property asked for by name but that the server does not know */
	public static final IMDProperty FAKE_CELL_PROP = cell("FAKE_CELL_PROP", "FAKE_CELL_PROP", XmlaTypes.Unknown, "Placeholder cell property");

	/** Content type of the member properties that are not the caption or the key */
	protected static final int MD_PROPTYPE_REGULAR = 0;

	/**
	 * MD_PROPTYPE_REGULAR is a compile-time constant, so its 0 is inlined into the fields above
	 * even though it is declared after them. With a computed initializer those fields would read
	 * the default 0 instead of its value. The caption stays null, so it reads as the name.
	 */
	private static IMDProperty member(String name, String xmlaName, com.syvirel.biz.xmla.IXmlaSimpleType<?> type, String description) {
		return new MDProperty(name, xmlaName, null, type, description, MD_PROPTYPE_REGULAR, null);
	}

	/**
	 * Cell properties carry no content type and no language: both stay null.
	 */
	private static IMDProperty cell(String name, String xmlaName, com.syvirel.biz.xmla.IXmlaSimpleType<?> type, String description) {
		return new MDProperty(name, xmlaName, null, type, description, null, null);
	}

}
