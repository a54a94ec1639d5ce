/*
 * Translates an IAsOfEpoch context value to and from a flat string map under the "epoch" key,
 * using an "id" entry holding a long and an optional "strict" entry holding a boolean. encode
 * writes both entries through a StringMapRepositoryAdapter built on the translator key. decode
 * reads them back through the same adapter and returns null when there is nothing to decode or no
 * id is present.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IAsOfEpoch;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Multiple context value translator for IAsOfEpoch
 * 
 *
 */
public class AsOfEpochTranslator extends MultipleContextValueTranslator<IAsOfEpoch> {

    /** serialVersionUID */
    private static final long serialVersionUID = 9144559966188798492L;

    /** Context Key */
    public static final String KEY = "epoch";

    /** id parameter */
    public static final String ID = "id";

    /** strict parameter */
    public static final String STRICT = "strict";

    /** Supported properties */
    protected static final Map<String, String> availableProperties;
    static {
    	// Two entries, keyed "epoch.id" and "epoch.strict", each mapped to the type label of its
    	// value.
    	Map<String, String> map = new HashMap<String, String>(2);
    	String prefix = KEY + ".";
    	map.put(KEY + "." + ID, "LONG");
    	map.put(KEY + "." + STRICT, "BOOL");
    	availableProperties = Collections.unmodifiableMap(map);
    }


	/** Constructor */
	public AsOfEpochTranslator() {
		super(KEY);
	}

	// -------------------------- INHERITANCE METHODS --------------------------


	@Override
	public Class<IAsOfEpoch> getContextInterface() {
		return IAsOfEpoch.class;
	}

	@Override
	public void encode(IAsOfEpoch value, Map<String, String> repository) {
		// A value with no epoch leaves the repository untouched, so neither id nor strict is
		// written.
		if (value.getEpoch() == null) {
			return;
		}

		StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(key, repository);
		codec.putInRepository(ID, value.getEpoch().longValue());
		codec.putInRepository(STRICT, value.isStrict());
	}

	@Override
	public IAsOfEpoch decode(Map<String, String> repository) throws ContextValueTranslationException {
		StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(key, repository);

		if (!codec.needToDecode()) {
			return null;

		} else {
			// Without an id no AsOfEpoch can be built, so a repository holding only a strict entry
			// still decodes to null.
			Long epoch = codec.getLong(ID);

			if (epoch == null) {
				return null;

			} else {
				Boolean strict = codec.getBoolean(STRICT);

				// A missing strict entry falls back to the one-argument AsOfEpoch constructor and
				// its default strictness.
				if (null == strict) {
					return new AsOfEpoch(epoch);
				} else {
					return new AsOfEpoch(epoch, strict);
				}
			}
		}
	}

	public Map<String, String> getAvailableProperties() {
		return availableProperties;
	}
}
