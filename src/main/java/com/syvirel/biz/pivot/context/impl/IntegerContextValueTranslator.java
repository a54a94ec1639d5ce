package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IContextValue;

import java.util.Collections;
import java.util.Map;

/**
 * Abstract definition of an {@link IContextValueTranslator} for {@link Integer}-like context values.
 * Subclass of {@link SimpleContextValueTranslator}, which uses <code>INTEGER</code> format.
 */
public abstract class IntegerContextValueTranslator<C extends IContextValue> extends SimpleContextValueTranslator<Integer, C> {

	/** Serial Version UID */
	private static final long serialVersionUID = -2075271411589857405L;
	
	@Override
	protected String format(Integer content) {
		// Integer.parseInt accepts every string Integer.toString produces, so format and parse
		// round-trip.
		return Integer.toString(content);
	}
	
	@Override
	protected Integer parse(String property) throws ContextValueTranslationException {
		try {
			return Integer.parseInt(property);
		} catch (NumberFormatException e) {
			// Out-of-range text such as "2147483648" and a null property also raise
			// NumberFormatException and are wrapped with the key.
			throw new ContextValueTranslationException("value is not an integer", key(), property, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.context.IContextValueTranslator#getAvailableProperties()
	 */
	public Map<String,String> getAvailableProperties() {
		// One entry: this translator's key mapped to the format name "INTEGER".
		return Collections.singletonMap(key(),"INTEGER");
	}

}
