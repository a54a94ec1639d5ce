package com.syvirel.pivot.mdx.property.impl;

import com.syvirel.pivot.mdx.property.IMdxCellProperty;

/**
 * The cell properties an MDX select can ask for.
 */
public enum MdxCellProperty implements IMdxCellProperty {

	/** Raw value of the cell. */
	VALUE,
	/** Value formatted with the format string of its measure. */
	FORMATTED_VALUE,
	/** Ordinal of the cell. */
	CELL_ORDINAL,
	/** Format string of the cell. */
	FORMAT_STRING,
	/** Background color. */
	BACK_COLOR,
	/** Text color. */
	FORE_COLOR,
	/** Font name. */
	FONT_NAME,
	/** Font size. */
	FONT_SIZE,
	/** Font flags. */
	FONT_FLAGS;

	/** Properties returned when the select asks for none. */
	public static final IMdxCellProperty[] DEFAULT_PROPERTIES = { VALUE, FORMATTED_VALUE, CELL_ORDINAL };

	@Override
	public String getName() {
		return name();
	}

	/**
	 * @param name a property name, case-insensitive
	 * @return the property of that name, null if none
	 */
	public static MdxCellProperty lookup(String name) {
		// Case-insensitive linear scan. A null name matches nothing, since equalsIgnoreCase(null)
		// is false.
		for (MdxCellProperty p : values()) {
			if (p.name().equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}

}
