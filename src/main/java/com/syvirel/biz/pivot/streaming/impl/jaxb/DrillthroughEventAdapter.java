package com.syvirel.biz.pivot.streaming.impl.jaxb;

import com.syvirel.biz.pivot.streaming.IDrillthroughEvent;
import com.syvirel.biz.pivot.streaming.impl.DrillthroughEvent;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * <p>
 * Customisation for Jaxb.<br/>
 * Careful danger here : do not respect the declared return type.
 * (i.e. {@link #marshal(IDrillthroughEvent)} does not return the specified Interface, but its Implementation.)
 * </p>
 * 
 * @see IDrillthroughEvent
 * @see DrillthroughEvent
 * 
 */
public class DrillthroughEventAdapter extends XmlAdapter<DrillthroughEvent, IDrillthroughEvent> {
	
	/* (non-Javadoc)
	 * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
	 */
	@Override
	public DrillthroughEvent marshal(IDrillthroughEvent itf) throws Exception {
		// Any IDrillthroughEvent that is not a DrillthroughEvent makes this cast throw
		// ClassCastException; null is returned unchanged.
		return (DrillthroughEvent) itf;
	}
	
	
	/* (non-Javadoc)
	 * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
	 */
	@Override
	public IDrillthroughEvent unmarshal(DrillthroughEvent dto) throws Exception {
		// The unmarshalled DrillthroughEvent already satisfies the interface, so the same object
		// is returned without copying.
		return dto;
	}
	
}
