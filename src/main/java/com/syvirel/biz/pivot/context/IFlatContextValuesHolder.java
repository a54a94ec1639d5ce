package com.syvirel.biz.pivot.context;

import java.util.Map;

/**
 * This meta IContextValue can be used to provide multiple IContextValue in a flattened form.
 * 
 * Its primary use is to receive a query multiple context values (from the REST Api or a UI for instance) in a flat form that can be later expanded into the encapsulated {@link IContextValue}.
 * 
 *
 */
public interface IFlatContextValuesHolder extends IMetaContextValue {

	/**
	 * Expands the flat encoded context values in a map of {@link IContextValue}.
	 * @param adapter an adapter which can decode the flat form into corresponding {@link IContextValue}.
	 * @return the expanded map of context values.
	 * @throws ContextValueTranslationException
	 */
	Map<Class<? extends IContextValue>, IContextValue> expand(IContextValueAdapter adapter) throws ContextValueTranslationException;

	/**
	 * @return the internal mapping to expand context values.
	 */
	Map<String, String> getMapping();

	/**
	 * Sets the mapping of the current context value to the target contexts values. 
	 * The mapping is returned by the {@link #getMapping()} method. Its format depends on 
	 * the currently configured {@link IContextValueAdapter} used by this Context Value.
	 * 
	 * @param mapping The new mapping
	 * @param existing indicates if the mapping should be validated. Indeed, 
	 * validation/adaptation for invalid mapping is only done client-side, i.e. when the mapping 
	 * is set through the UI.
	 * @return <code>false</code> if mapping validation or adaptation fails.
	 */
	boolean setMapping(Map<String, String> mapping, boolean existing);
}
