package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.ILiteral;

/**
 * A literal of the provider (DISCOVER_LITERALS): its value, the characters it may not hold or
 * start with, and its maximal length.
 */
public class Literal implements ILiteral {

	private static final long serialVersionUID = -4771123005424839826L;

	/** Name of the literal, its key */
	protected final String name;

	/** Value, null when the literal is not a fixed value */
	protected final String value;

	/** Characters the literal may not hold */
	protected final String invalidChars;

	/** Characters the literal may not start with */
	protected final String invalidStartingChars;

	/** Maximal length, -1 for none */
	protected final int maxLength;

	/** The literal's number in the OLE DB enumeration of literals */
	protected final int enumValue;

	/**
	 * Constructor
	 * 
	 * @param name the name of the literal
	 * @param value the value, null when the literal is not a fixed value
	 * @param invalidChars the characters the literal may not hold
	 * @param invalidStartingChars the characters the literal may not start with
	 * @param maxLength the maximal length, -1 for none
	 * @param enumValue the literal's number in the OLE DB enumeration of literals
	 */
	public Literal(String name, String value, String invalidChars, String invalidStartingChars, int maxLength, int enumValue) {
		this.name = name;
		this.value = value;
		this.invalidChars = invalidChars;
		this.invalidStartingChars = invalidStartingChars;
		this.maxLength = maxLength;
		this.enumValue = enumValue;
	}

	@Override
	public String getValue() {
		// Null for a literal that has no fixed value, so callers cannot assume a string here.
		return value;
	}

	@Override
	public String getInvalidChars() {
		return invalidChars;
	}

	@Override
	public String getInvalidStartingChars() {
		return invalidStartingChars;
	}

	@Override
	public int getMaxLength() {
		// -1 means no limit, so a plain check such as length > maxLength would reject every text,
		// even an empty one.
		return maxLength;
	}

	@Override
	public int getEnumValue() {
		return enumValue;
	}

	@Override
	public Object key() {
		// The name is the key, the description and the text form; value, characters and lengths
		// take no part in any of them.
		return name;
	}

	@Override
	public String description() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

}
