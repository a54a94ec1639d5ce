package com.syvirel.fwk.format;

import com.syvirel.fwk.types.IPluginValue;

/**
 * Turns text into objects.
 *
 * @param <T> the type of the parsed objects
 */
public interface IParser<T> extends IPluginValue {

	/**
	 * @param text the text to parse
	 * @return the parsed object
	 */
	T parse(CharSequence text);

}
