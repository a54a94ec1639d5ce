package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueTranslator;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.Map;

/**
 * Common implementation for a {@link IContextValueTranslator}.
 * This class implements a method to format and parse the context value as a String
 * before setting it into the storage.
 * 
 */
public abstract class SimpleContextValueTranslator<T,C extends IContextValue> extends PluginValue  implements IContextValueTranslator<C> {
	/** Serial version UID. */
	private static final long serialVersionUID = -2075271411589857405L;

	public String description() {
		return getClass().getSimpleName();
	}
	
	@Override
	public void encode(C value, Map<String, String> repository) {
		T content = getContent(value);
		
		// Null content removes the key instead of storing a string, so a later decode returns null
		// again.
		if (content == null ) {
			repository.remove(getKey());
		}
		else {
			repository.put(getKey(), format(content));	
		}
	}

	@Override
	public C decode(Map<String, String> repository) throws ContextValueTranslationException{
		String code = repository.get(getKey());
		// An absent key returns null without calling parse or createInstance.
		if (code == null) {
			return null;
		}
		
		// Parse failures propagate to the caller as ContextValueTranslationException.
		return createInstance(parse(code));
	}
	
	public void clear(Map<String, String> repository) {
		// The value lives under a single key, so clearing removes only that entry.
		repository.remove(getKey());
	}
	
	/***
	 * Method to format the context as a String.
	 * @param content the context content
	 * @return the formatted content.
	 */
	abstract protected String format(T content);
	
	/**
	 * Parse the context format as a string
	 * @param property String representation of the context.
	 * @return the content.
	 */
	abstract protected T parse(String property) throws ContextValueTranslationException;
	
	/**
	 * Create the context.
	 * @param content The content to save into context.
	 * @return the context object.
	 */
	abstract protected C createInstance(T content);
	
	
	/**
	 * Get the content to use.
	 * @param instance context object.
	 * @return the content of the context.
	 */
	abstract protected T getContent(C instance);

	
	
}
