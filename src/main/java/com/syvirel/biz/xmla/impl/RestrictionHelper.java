package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.IXmlaSimpleType;
import com.syvirel.biz.xmla.rowset.IRowsetColumn;
import com.syvirel.biz.xmla.rowset.definition.IRowsetDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The restrictions of a discover request, checked against the rowset definition and read as
 * values of their columns' types. A column with no restriction allows every value.
 */
public class RestrictionHelper {

	/** The restriction values of each restricted column, by column name */
	protected final Map<String, Collection<Object>> restrictions = new HashMap<>();

	/**
	 * Reads and checks the restrictions of a request.
	 * 
	 * @param restrictions the restrictions of the request: text values by column name
	 * @param definition the definition of the rowset, null when the rowset is not known
	 * @throws IllegalArgumentException when a restriction names no restricted column of the rowset
	 *         or its value cannot be read as the column's type
	 */
	public RestrictionHelper(Map<String, List<String>> restrictions, IRowsetDefinition definition) {
		// No restrictions: the map stays empty and every column allows every value.
		if (restrictions == null) {
			return;
		}
		for (Entry<String, List<String>> entry : restrictions.entrySet()) {
			String name = entry.getKey();
			IRowsetColumn column = null;
			// Without a definition, names go unchecked and values stay text.
			if (definition != null) {
				int ordinal = definition.getColumnOrdinal(name);
				// Rejects names that match no column, and columns that exist but take no
				// restriction.
				if (ordinal < 0 || !definition.getColumns().get(ordinal).isRestricted()) {
					throw new IllegalArgumentException("The restriction " + name + " is not a restriction of the rowset "
							+ definition.key());
				}
				column = definition.getColumns().get(ordinal);
			}
			List<Object> values = new ArrayList<>();
			// A null value list still stores an empty collection. That is unlike no restriction:
			// isAllowed then returns false for every value.
			if (entry.getValue() != null) {
				for (String text : entry.getValue()) {
					values.add(toValue(column, name, text));
				}
			}
			this.restrictions.put(name, values);
		}
	}

	/**
	 * Reads a restriction value as a value of its column's type.
	 */
	protected Object toValue(IRowsetColumn column, String name, String text) {
		// Values stay text when the column is unknown, the text is null, or the type is not
		// simple.
		if (column == null || text == null || !(column.getType() instanceof IXmlaSimpleType)) {
			return text;
		}
		try {
			return ((IXmlaSimpleType<?>) column.getType()).fromString(text);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Invalid value '" + text + "' for the restriction " + name, e);
		}
	}

	/**
	 * @param column a column
	 * @return the restriction values of the column, null when the request does not restrict it
	 */
	public Collection<Object> getRestriction(IRowsetColumn column) {
		return getRestriction(column.getName());
	}

	/**
	 * @param columnName the name of a column
	 * @return the restriction values of the column, null when the request does not restrict it
	 */
	public Collection<Object> getRestriction(String columnName) {
		return restrictions.get(columnName);
	}

	/**
	 * @param column a column
	 * @param value a value of the column
	 * @return true when the column is not restricted or one of its restriction values equals the
	 *         value
	 */
	public boolean isAllowed(IRowsetColumn column, Object value) {
		return isAllowed(column.getName(), value);
	}

	/**
	 * @param columnName the name of a column
	 * @param value a value of the column
	 * @return true when the column is not restricted or one of its restriction values equals the
	 *         value; numbers are compared by value and other values by their text
	 */
	public boolean isAllowed(String columnName, Object value) {
		Collection<Object> values = restrictions.get(columnName);
		if (values == null) {
			return true;
		}
		for (Object restriction : values) {
			if (matches(restriction, value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For bit mask columns (visibility): true when the column is not restricted or one of its
	 * restriction values shares a bit with the given bits.
	 * 
	 * @param columnName the name of a column
	 * @param bits the bits of the value
	 * @return whether the value is allowed
	 */
	public boolean isBitAllowed(String columnName, int bits) {
		Collection<Object> values = restrictions.get(columnName);
		if (values == null) {
			return true;
		}
		for (Object restriction : values) {
			long mask;
			// Text masks are trimmed and parsed: " 3 " gives 3. Since 3 & 2 is 2, bits 2 is
			// allowed; since 3 & 4 is 0, bits 4 is not.
			if (restriction instanceof Number) {
				mask = ((Number) restriction).longValue();
			} else {
				try {
					mask = Long.parseLong(String.valueOf(restriction).trim());
				} catch (NumberFormatException e) {
					// Unlike matches, a mask that is not a number fails the call instead of simply
					// not matching.
					throw new IllegalArgumentException("Invalid value '" + restriction + "' for the restriction " + columnName, e);
				}
			}
			if ((mask & bits) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether a restriction value matches a value.
	 */
	protected static boolean matches(Object restriction, Object value) {
		if (restriction == null || value == null) {
			// Null matches only null.
			return restriction == value;
		}
		if (restriction.equals(value)) {
			return true;
		}
		if (restriction instanceof Number && value instanceof Number) {
			// Compared as doubles, so Integer 3 matches Long 3 and Double 3.0.
			return ((Number) restriction).doubleValue() == ((Number) value).doubleValue();
		}
		if (value instanceof Number) {
			try {
				// Text against a number: "3" matches 3. Text that is not a number does not match
				// and does not fail.
				return Double.parseDouble(restriction.toString().trim()) == ((Number) value).doubleValue();
			} catch (NumberFormatException e) {
				return false;
			}
		}
		// Anything else is compared by text, so an enum matches its toString, by default its name.
		return restriction.toString().equals(value.toString());
	}

	@Override
	public String toString() {
		return restrictions.toString();
	}

}
