package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IContextValue;

import java.util.Collections;
import java.util.Map;

/**
 * Abstract definition of an {@link IContextValueTranslator} for {@link Double}-like context values.
 * Subclass of {@link SimpleContextValueTranslator}, which uses <code>DOUBLE</code> format.
 */
public abstract class DoubleContextValueTranslator<C extends IContextValue> extends SimpleContextValueTranslator<Double, C> {

	/** Serial Version UID */
	private static final long serialVersionUID = -2075271411589857405L;
	
	@Override
	protected String format(Double content) {
		// Double.parseDouble accepts every string Double.toString produces, including "NaN" and
		// "-Infinity", so format and parse round-trip.
		return Double.toString(content);
	}
	
	@Override
	protected Double parse(String property) throws ContextValueTranslationException {
		try {
			return Double.parseDouble(property);
		} catch (NumberFormatException e) {
			// A null property raises NullPointerException from parseDouble, not
			// NumberFormatException, so it is not wrapped here.
			throw new ContextValueTranslationException("value is not an double", key(), property, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.context.IContextValueTranslator#getAvailableProperties()
	 */
	public Map<String,String> getAvailableProperties() {
		// One entry: this translator's key mapped to the format name "DOUBLE".
		return Collections.singletonMap(key(),"DOUBLE");
	}

}
