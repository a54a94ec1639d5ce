package com.syvirel.biz.pivot.context;

import com.syvirel.fwk.types.IPluginValue;

import java.util.Map;

/**
 * Plugin API for the Query context values translator/encoder.
 * 
 * This translator/encoder makes a bridge between the Query Context and the User Interface.
 * It allows the application to display user friendly properties on the User Interface to
 * control the Query Context (for example to set the Epoch or the User Authentication). 
 *
 */
public interface IContextValueTranslator<C extends IContextValue> extends IPluginValue {
	
	
	
	/**
	 * Type tag for a boolean property in the map returned by getAvailableProperties.
	 */
	String BOOL_VALUE = "BOOL";

	/**
	 * Type tag for an integer property; the key text is "INTEGER", not "INT".
	 */
	String INT_VALUE = "INTEGER";
	
	/**
	 * Type tag for a long property.
	 */
	String LONG_VALUE = "LONG";

	/**
	 * Type tag for a double property.
	 */
	String DOUBLE_VALUE = "DOUBLE";

	/**
	 * Type tag for a property whose value is one of a fixed set of choices.
	 */
	String ENUM_VALUE = "ENUM";

	/**
	 * Tag value meaning every value applies rather than one chosen value.
	 */
	String ALL_VALUE = "ALL";
	
	/**
	 * Type tag for a range property, pairing with context values such as
	 * IContextValueDiscreteRange.
	 */
	String RANGE = "RANGE";

	/**
	 * Gets the importer key.
	 * An Importer assigned to an unknown key is skipped in the discovering process.
	 * 
	 * @return the importer key
	 */
	@Override
	String key();
	
	/**
	 * Gets the context interface handled by this translator.
	 * @return the context interface handled by this translator.
	 */
	Class<C> getContextInterface();
	
	/**
	 * Encodes a given ContextValue into the provided properties.
	 * 
	 * @param value
	 * @param currentProperties
	 */
	void encode(C value, Map<String, String> currentProperties);
	
	/**
	 * Decodes the ContextValue present in the given properties.
	 * @param currentProperties
	 * @throws ContextValueTranslationException Some raw map are not decodable. For example, to translate an Auth, this translator needs a login and a password.
	 */
	C decode(Map<String, String> currentProperties) throws ContextValueTranslationException;
	
	/**
	 * Clears the presence of the encoded ContextValue from the given properties.
	 * @param currentProperties
	 */
	void clear(Map<String, String> currentProperties);
	
	/**
	 * List the properties needed to decode a given context value.
	 * 
	 * The properties are described with the following values:<br/>
	 *  <ul>
	 *  <li>substitutionValue: the original property key name. In the decode call its value will be the value of this 
	 *  property name. </li>
	 *  <li>labelName: name of the property as it should be diplayed on an UI.</li>
	 *  <li>type: Type of the property. Must be values of {@link #INT_VALUE}, {@link #BOOL_VALUE} and {@link #ENUM_VALUE}.</li>
	 *  </ul>
	 * @return Properties handled by this translator. 
	 */
	Map<String, String> getAvailableProperties();
}
