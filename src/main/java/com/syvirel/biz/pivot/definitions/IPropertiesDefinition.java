package com.syvirel.biz.pivot.definitions;

import java.util.Properties;

/**
 * <p>
 * Provides a set of properties.
 * </p>
 */
public interface IPropertiesDefinition extends IDescription {

	/**
	 * Setter for extended properties. These properties are not mapped to this
	 * interface's members.
	 *
	 * @param properties Properties
	 */
	void setProperties(Properties properties);


	/**
	 * Gets the extended properties. These properties are not mapped to this
	 * interface's members.
	 *
	 * @return Extended properties
	 */
	Properties getProperties();

}
