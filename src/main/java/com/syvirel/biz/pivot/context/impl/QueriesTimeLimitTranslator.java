package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IQueriesTimeLimit;

/**
 * Queries time limit context value translator.
 * Translates the time limit in a {@link java.util.Map}<{@link String}, {@link String}> into a {@link QueriesTimeLimit} instance.
 *
 *
 */
public class QueriesTimeLimitTranslator
		extends IntegerContextValueTranslator<IQueriesTimeLimit> {

	/** Serial version UID. */
	private static final long serialVersionUID = -2075271411589857405L;
	/** Key of the time limit translator */
	public static final String KEY = "queriesTimeLimit";

	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public Class<IQueriesTimeLimit> getContextInterface() {
		return IQueriesTimeLimit.class;
	}

	@Override
	protected IQueriesTimeLimit createInstance(Integer value) {
		// The Integer is unboxed here, so a null value throws NullPointerException.
		return new QueriesTimeLimit(value);
	}

	@Override
	protected Integer getContent(IQueriesTimeLimit instance) {
		// The getter returns a primitive, so the content is never null and encode always writes
		// the key.
		return instance.getTimeLimitInSeconds();
	}

	@Override
	public String key() {
		return getKey();
	}
}
