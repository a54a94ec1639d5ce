package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.IXmlaSimpleType;
import com.syvirel.biz.xmla.mdx.IMDProperty;

/**
 * Definition of a member or cell property: its name, the name of its element in XMLA replies,
 * caption, type and description.
 */
public class MDProperty implements IMDProperty {

	/** Name */
	protected final String name;

	/** Name of the property's element in XMLA replies */
	protected final String xmlaName;

	/** Caption, null when it is the name */
	protected final String caption;

	/** Type of the values */
	protected final IXmlaSimpleType<?> dataType;

	/** Description */
	protected final String description;

	/** Content type */
	protected final Integer propertyContentType;

	/** Language */
	protected final Integer language;

	/**
	 * Property whose XMLA name is its name, with no caption nor description.
	 * 
	 * @param name the name
	 * @param dataType the type of the values
	 */
	public MDProperty(String name, IXmlaSimpleType<?> dataType) {
		// The XMLA name is the name, and content type and language stay null. The static member
		// properties use the full constructor and get a content type instead.
		this(name, name, null, dataType, null, null, null);
	}

	/**
	 * Full constructor
	 * 
	 * @param name the name
	 * @param xmlaName the name of the property's element in XMLA replies
	 * @param caption the caption, null when it is the name
	 * @param dataType the type of the values
	 * @param description the description
	 * @param propertyContentType the content type
	 * @param language the language
	 */
	public MDProperty(String name, String xmlaName, String caption, IXmlaSimpleType<?> dataType, String description,
			Integer propertyContentType, Integer language) {
		this.name = name;
		this.xmlaName = xmlaName;
		this.caption = caption;
		this.dataType = dataType;
		this.description = description;
		this.propertyContentType = propertyContentType;
		this.language = language;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getXmlaName() {
		return xmlaName;
	}

	@Override
	public String getCaption() {
		// Null means the caption is the name; this getter gives null and does not fall back to the
		// name.
		return caption;
	}

	@Override
	public IXmlaSimpleType<?> getDataType() {
		return dataType;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Integer getPropertyContentType() {
		return propertyContentType;
	}

	@Override
	public Integer getLanguage() {
		return language;
	}

	@Override
	public String toString() {
		// The name, not the XMLA name: MEMBER_UNIQUE_NAME rather than UName.
		return name;
	}

}
