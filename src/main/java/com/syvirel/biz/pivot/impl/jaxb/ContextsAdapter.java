/*
 * Binds context value lists with import support through ABasicImportsAdapter, which resolves the
 * imports and then adds the values.
 */
package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.IDescriptionWithImports;
import com.syvirel.biz.pivot.definitions.impl.ADescriptionWithImports;
import com.syvirel.biz.pivot.definitions.impl.ContextValuesDescription;

/**
 * XML Adapter for context value list
 */
public class ContextsAdapter extends ABasicImportsAdapter<ContextsWrapper, IContextValue> {
	
	/**
	 * Only the values are written back; import elements are not reproduced in the output.
	 */
	@Override
	public ContextsWrapper marshal(IDescriptionWithImports<IContextValue> contextValues) throws Exception {
		final ContextsWrapper wrapper = new ContextsWrapper();
		wrapper.setContexts(contextValues.getValues());
		return wrapper;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected ADescriptionWithImports<IContextValue> createRoot() {
		// The raw cast lets ContextValuesDescription serve as the description that the base
		// adapter fills with resolved context values.
		return (ADescriptionWithImports) new ContextValuesDescription();
	}
}
