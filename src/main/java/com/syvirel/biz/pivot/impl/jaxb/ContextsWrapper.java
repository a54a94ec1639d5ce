package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.context.IContextValue;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper class allowing to handle imports of {@link IContextValue}, the context unmarshalling makes additional
 * validation steps that require the list of {@link IContextValue} to be available together (in particular to build
 * the list of required context)
 */
@XmlType(propOrder={"resources","contexts"})
@XmlRootElement(name="contexts")
public class ContextsWrapper extends AImportsWrapper<IContextValue> {

	/** <code>serialVersionUID</code> value */
	private static final long serialVersionUID = 8609795293528167785L;

	@XmlElement(name="import")
	@Override
	public List<ImportedResource> getResources() {
		// resources is listed before contexts in propOrder, so import elements come first in the
		// XML.
		return resources;
	}
	
	/**
	 * @return the list of IContextValue
	 */
	@XmlElementRef
	public List<IContextValue> getContexts() {
		// Contexts and imported values are the same list, so resolved imports appear among the
		// contexts.
		return imported;
	}
	
	/**
	 * Set the list of IContextValue
	 * @param contexts the list to set
	 */
	public void setContexts(List<IContextValue> contexts) {
		// Stores the given list itself, not a copy, so later imports change the caller's list.
		this.imported = contexts ;
	}

}
