package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IContextValue;

import java.util.Collections;
import java.util.Map;

/**
 * Abstract definition of an {@link IContextValueTranslator} for {@link Long}-like context values.
 * Subclass of {@link SimpleContextValueTranslator}, which uses <code>LONG</code> format.
 */
public abstract class LongContextValueTranslator<C extends IContextValue> extends SimpleContextValueTranslator<Long, C> {

	/** Serial Version UID */
	private static final long serialVersionUID = -2075271411589857405L;
	
	@Override
	protected String format(Long content) {
		// Long.parseLong accepts every string Long.toString produces, so format and parse
		// round-trip.
		return Long.toString(content);
	}
	
	@Override
	protected Long parse(String property) throws ContextValueTranslationException {
		try {
			return Long.parseLong(property);
		} catch (NumberFormatException e) {
			// Overflowing text such as "9223372036854775808" and a null property also raise
			// NumberFormatException and are wrapped with the key.
			throw new ContextValueTranslationException("value is not a long integer", key(), property, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.context.IContextValueTranslator#getAvailableProperties()
	 */
	public Map<String,String> getAvailableProperties() {
		// One entry: this translator's key mapped to the format name "LONG".
		return Collections.singletonMap(key(),"LONG");
	}

}
