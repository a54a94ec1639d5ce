package com.syvirel.pivot.mdx.xmla.impl;

import com.syvirel.biz.xmla.impl.MDSchema_Property_Static;
import com.syvirel.biz.xmla.mdx.IMDProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Mapping between MDX property names and {@link com.syvirel.biz.xmla.mdx.IMDProperty} objects (OLAP).
 */
public class MdxToOlapPropertyMapping {

	/** MEMBER properties, case insensitive, unmodifiable */
	public static final Map<String, IMDProperty> MEMBER_MD_PROPERTIES;

	/** CELL properties, case insensitive, unmodifiable */
	public static final Map<String, IMDProperty> CELL_MD_PROPERTIES;

	static {
		// Keys are upper-cased names, which is what makes lookups case-insensitive. Two properties
		// whose names match ignoring case would overwrite each other, the later one winning.
		Map<String, IMDProperty> memberMap = new HashMap<>();
		addProp(memberMap, MDSchema_Property_Static.ACTION_TYPE);
		addProp(memberMap, MDSchema_Property_Static.MEMBER_CAPTION);
		addProp(memberMap, MDSchema_Property_Static.MEMBER_NAME);
		addProp(memberMap, MDSchema_Property_Static.CHILDREN_CARDINALITY);
		addProp(memberMap, MDSchema_Property_Static.CUBE_NAME);
		addProp(memberMap, MDSchema_Property_Static.DESCRIPTION);
		addProp(memberMap, MDSchema_Property_Static.DIMENSION_UNIQUE_NAME);
		addProp(memberMap, MDSchema_Property_Static.DISPLAY_INFO);
		addProp(memberMap, MDSchema_Property_Static.HIERARCHY_UNIQUE_NAME);
		addProp(memberMap, MDSchema_Property_Static.IS_DATAMEMBER);
		addProp(memberMap, MDSchema_Property_Static.LEVEL_NUMBER);
		addProp(memberMap, MDSchema_Property_Static.LEVEL_UNIQUE_NAME);
		addProp(memberMap, MDSchema_Property_Static.MEMBER_KEY);
		addProp(memberMap, MDSchema_Property_Static.MEMBER_TYPE);
		addProp(memberMap, MDSchema_Property_Static.MEMBER_UNIQUE_NAME);
		addProp(memberMap, MDSchema_Property_Static.MEMBER_VALUE);
		addProp(memberMap, MDSchema_Property_Static.PARENT_COUNT);
		addProp(memberMap, MDSchema_Property_Static.PARENT_LEVEL);
		addProp(memberMap, MDSchema_Property_Static.PARENT_UNIQUE_NAME);
		// The placeholder FAKE_MEMBER_PROP is registered like any other property, so its name
		// resolves too.
		addProp(memberMap, MDSchema_Property_Static.FAKE_MEMBER_PROP);
		// Wrapped read-only after filling so the shared static map cannot change after class
		// initialisation.
		MEMBER_MD_PROPERTIES = Collections.unmodifiableMap(memberMap);

		Map<String, IMDProperty> cellMap = new HashMap<>();
		addProp(cellMap, MDSchema_Property_Static.BACK_COLOR);
		addProp(cellMap, MDSchema_Property_Static.CELL_ORDINAL);
		addProp(cellMap, MDSchema_Property_Static.FONT_FLAGS);
		addProp(cellMap, MDSchema_Property_Static.FONT_NAME);
		addProp(cellMap, MDSchema_Property_Static.FONT_SIZE);
		addProp(cellMap, MDSchema_Property_Static.FORE_COLOR);
		addProp(cellMap, MDSchema_Property_Static.FORMAT);
		addProp(cellMap, MDSchema_Property_Static.FORMAT_STRING);
		addProp(cellMap, MDSchema_Property_Static.FORMATTED_VALUE);
		addProp(cellMap, MDSchema_Property_Static.LANGUAGE);
		addProp(cellMap, MDSchema_Property_Static.UPDATEABLE);
		addProp(cellMap, MDSchema_Property_Static.VALUE);
		// The placeholder FAKE_CELL_PROP is registered like any other cell property.
		addProp(cellMap, MDSchema_Property_Static.FAKE_CELL_PROP);
		CELL_MD_PROPERTIES = Collections.unmodifiableMap(cellMap);
	}

	/**
	 * Method used to map the {@link IMDProperty} of an MDX member property
	 *
	 * @param name the name of property
	 * @return the mapped property, or null if none is mapped for this name
	 */
	public static IMDProperty getMemberProperty(String name) {
		// Upper-cases the query name to match the stored keys, so "member_caption" and
		// "MEMBER_CAPTION" find the same entry. A null name throws.
		return MEMBER_MD_PROPERTIES.get(name.toUpperCase());
	}

	/**
	 * Method used to map the {@link IMDProperty} of a {@link com.syvirel.pivot.mdx.property.IMdxCellProperty}
	 *
	 * @param name the name of the property
	 * @return the mapped property, or null if none is mapped for this name
	 */
	public static IMDProperty getCellProperty(String name) {
		// Same case-insensitive lookup as for member properties; returns null for unknown names.
		return CELL_MD_PROPERTIES.get(name.toUpperCase());
	}

	private static void addProp(final Map<String, IMDProperty> map, final IMDProperty prop) {
		map.put(prop.getName().toUpperCase(), prop);
	}
}
