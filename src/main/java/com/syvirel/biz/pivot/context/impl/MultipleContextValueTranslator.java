package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueTranslator;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.Map;

/**
 * Base context translator, for use on plugins accepting multiple configuration
 * parameters.
 * 
 *
 */
public abstract class MultipleContextValueTranslator<C extends IContextValue>
		extends PluginValue
		implements IContextValueTranslator<C> {
	
	/** Serial version UID. */
	private static final long serialVersionUID = 5394337157658849888L;
	/** key of the properties stored in the server context. */
	protected final String key;
	
	/**
	 * Constructor.
	 * 
	 * @param key
	 *            repository context key.
	 */
	public MultipleContextValueTranslator(String key) {
		// This key is the namespace root for all of this translator's entries in the repository.
		this.key = key;
	}
	
	public void clear(Map<String, String> repository) {
		// Only entries under "<key>." are removed, so other translators' entries in the shared map
		// survive. An entry named exactly by the key is kept.
		new StringMapRepositoryAdapter(key, repository).clear();
	}
	
	@Override
	public String getKey() {
		return this.key;
	}
	
	public String description() {
		return getClass().getName();
	}
	
	@Override
	public String key() {
		return getKey();
	}

}
