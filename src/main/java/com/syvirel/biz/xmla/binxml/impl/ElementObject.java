package com.syvirel.biz.xmla.binxml.impl;

/**
 * An element start to encode in binary XML: the packed qualified name of the element (see
 * BinXmlUtil.createQNameDef) and its attributes as flat name, value pairs.
 */
public class ElementObject {

	/** The packed qualified name: prefix, uri and local name indexes */
	protected final long qNameDef;

	/** The attributes, as name, value pairs, or null when there are none */
	protected final String[] attributes;

	/**
	 * Standard constructor
	 * 
	 * @param qNameDef
	 *            the packed qualified name of the element
	 * @param attributes
	 *            the attributes as name, value pairs, may be null
	 */
	public ElementObject(long qNameDef, String... attributes) {
		// The array is kept as given and not copied, so later changes by the caller show through.
		// With no varargs it is an empty array, not null.
		this.qNameDef = qNameDef;
		this.attributes = attributes;
	}

	/**
	 * @return the packed qualified name of the element
	 */
	public long getQNameDef() {
		return qNameDef;
	}

	/**
	 * @return the attributes as name, value pairs, or null
	 */
	public String[] getAttributes() {
		return attributes;
	}

}
