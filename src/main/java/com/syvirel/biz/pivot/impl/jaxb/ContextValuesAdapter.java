/*
 * Converts a plain list of context values to and from ContextsWrapper and refuses any wrapper that
 * declares imports, because this adapter has no way to resolve them.
 */
package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XML Adapter for context value list
 */
public class ContextValuesAdapter extends XmlAdapter<ContextsWrapper, List<IContextValue>>{

	@Override
	public ContextsWrapper marshal(List<IContextValue> values)
			throws Exception {
		ContextsWrapper wrapper = new ContextsWrapper();
		wrapper.setContexts(values);
		return wrapper;
	}

	@Override
	public List<IContextValue> unmarshal(ContextsWrapper wrapper)
			throws Exception {
		List<IContextValue> contexts = new ArrayList<IContextValue>(wrapper.getContexts());
		
		// One import element is enough to fail, even when context values are present alongside it.
		if(!wrapper.getResources().isEmpty())
			throw new QuartetRuntimeException("Imports are not supported in this context");
		
		return contexts;
	}

	

}
