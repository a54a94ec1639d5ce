package com.syvirel.fwk.serialization;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter binding an interface to the class that implements it: objects of the interface
 * are written as the class, and the class read is handed back as the interface.
 *
 * @param <C> the implementing class
 * @param <I> the interface
 */
public abstract class InterfaceAdapter<C, I> extends XmlAdapter<C, I> {

	@Override
	@SuppressWarnings("unchecked")
	public C marshal(I value) throws Exception {
		// Both casts are unchecked and convert nothing, so the value must already be an instance
		// of the implementing class.
		return (C) value;
	}

	@Override
	@SuppressWarnings("unchecked")
	public I unmarshal(C value) throws Exception {
		return (I) value;
	}

}
