package com.syvirel.biz.xmla.rowset.impl;

import com.syvirel.biz.xmla.IXmlaType;
import com.syvirel.biz.xmla.rowset.IRowsetColumn;

/**
 * A column of a rowset: its name, type, whether it can restrict the rowset and whether it may be
 * empty.
 */
public class RowsetColumn implements IRowsetColumn {

	/** Whether a column can be used as a restriction of its rowset */
	public enum Restriction {
		Yes, No
	}

	/** Whether a column may be empty in a row */
	public enum Optional {
		Yes, No
	}

	/** Name */
	protected final String name;

	/** Type */
	protected final IXmlaType type;

	/** Whether the column can restrict the rowset */
	protected final Restriction restriction;

	/** Whether the column may be empty */
	protected final Optional optional;

	/** Description */
	protected final String description;

	/** Value of the column when a row does not give one */
	protected final Object defaultValue;

	/**
	 * Constructor of a column with no default value
	 * 
	 * @param name the name
	 * @param type the type
	 * @param restriction whether the column can restrict the rowset
	 * @param optional whether the column may be empty
	 * @param description the description
	 */
	public RowsetColumn(String name, IXmlaType type, Restriction restriction, Optional optional, String description) {
		// A null default value means the column has none.
		this(name, type, restriction, optional, description, null);
	}

	/**
	 * Full constructor
	 * 
	 * @param name the name
	 * @param type the type
	 * @param restriction whether the column can restrict the rowset
	 * @param optional whether the column may be empty
	 * @param description the description
	 * @param defaultValue the value of the column when a row does not give one
	 */
	public RowsetColumn(String name, IXmlaType type, Restriction restriction, Optional optional, String description,
			Object defaultValue) {
		this.name = name;
		this.type = type;
		this.restriction = restriction;
		this.optional = optional;
		this.description = description;
		this.defaultValue = defaultValue;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IXmlaType getType() {
		return type;
	}

	@Override
	public boolean getNullable() {
		// Only Optional.Yes makes the column nullable; a null optional counts as not nullable.
		return optional == Optional.Yes;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isRestricted() {
		// Only Restriction.Yes sets the column's bit in the restrictions mask; a null restriction
		// counts as No.
		return restriction == Restriction.Yes;
	}

	@Override
	public boolean isInSchema() {
		// Every column of this class is part of the schema.
		return true;
	}

	@Override
	public Object defaultValue() {
		return defaultValue;
	}

	@Override
	public String toString() {
		// Gives the bare name, so lists of columns print as lists of names.
		return name;
	}

}
