package com.syvirel.fwk;

/**
 * Description of a property to build: its name, expression and plugin key.
 */
public interface IPropertyInfo {

	/** @return the name of the property */
	String getName();

	/** @return the expression of the property, or null to use the name alone */
	String getExpression();

	/** @return the plugin key of the property, or null for the default one */
	String getPluginKey();

}
