package com.syvirel.biz.xmla.mdx;

import com.syvirel.biz.xmla.IXmlaSimpleType;

/**
 * MDX Property Interface.
 * 
 * A {@link IMDProperty} is the complete definition of a property.
 * 
 * 
 **/
public interface IMDProperty {

	/**
	 * @return The name of the property
	 */
	String getName();
	
	/**
	 * @return The MDX name of the property
	 */
	String getXmlaName();
	
	/**
	 * @return The caption of the property
	 */
	String getCaption();

	/**
	 * @return The type of data contained in the property.
	 * 				Note that a property can only return values of one XMLA type
	 */
	IXmlaSimpleType<?> getDataType();
	
	/**
	 * @return The description of the property
	 */
	String getDescription();
	
	/**
	 * @return The content type of the property
	 */
	Integer getPropertyContentType();

	/**
	 * @return The language of the property
	 */
	Integer getLanguage();
}
