package com.syvirel.biz.pivot.security.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.impl.jaxb.ContextValueXmlAdapter;
import com.syvirel.biz.pivot.security.IEntitlement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Base implementation of an entitlement: its context values.
 */
public abstract class AEntitlement implements IEntitlement {

	/** serialVersionUID */
	private static final long serialVersionUID = 6004911066853081946L;

	/** The context values of the entitlement */
	protected List<IContextValue> contexts;

	/** Constructor for serialization */
	public AEntitlement() {
		// Starts with an empty mutable list, so an instance built without arguments returns a
		// non-null list.
		this.contexts = new ArrayList<>();
	}

	/**
	 * @param contexts the context values of the entitlement
	 */
	public AEntitlement(List<IContextValue> contexts) {
		// The list is kept as given, not copied; a null list makes getContexts return null.
		this.contexts = contexts;
	}

	@Override
	@XmlElement(name = "contextValue")
	@XmlJavaTypeAdapter(ContextValueXmlAdapter.class)
	public List<IContextValue> getContexts() {
		return contexts;
	}

	public void setContexts(List<IContextValue> contexts) {
		this.contexts = contexts;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + contexts;
	}
}
