package com.syvirel.biz.pivot.streaming.impl.jaxb;

import com.syvirel.biz.pivot.streaming.IDrillthroughUpdateEvent;
import com.syvirel.biz.pivot.streaming.impl.DrillthroughUpdateEvent;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * <p>
 * Customisation for Jaxb.<br/>
 * Careful danger here : do not respect the declared return type.
 * (i.e. {@link #marshal(IDrillthroughUpdateEvent)} does not return the specified Interface, but its Implementation.)
 * </p>
 * 
 * @see IDrillthroughUpdateEvent
 * @see DrillthroughUpdateEvent
 * 
 */
public class DrillthroughUpdateEventAdapter extends XmlAdapter<DrillthroughUpdateEvent, IDrillthroughUpdateEvent> {
	
	/* (non-Javadoc)
	 * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
	 */
	@Override
	public DrillthroughUpdateEvent marshal(IDrillthroughUpdateEvent itf) throws Exception {
		// The cast restricts marshalling to DrillthroughUpdateEvent instances; other
		// implementations throw ClassCastException, and a null event yields null.
		return (DrillthroughUpdateEvent) itf;
	}
	
	
	/* (non-Javadoc)
	 * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
	 */
	@Override
	public IDrillthroughUpdateEvent unmarshal(DrillthroughUpdateEvent dto) throws Exception {
		// The object JAXB produced is returned unchanged, as it already implements
		// IDrillthroughUpdateEvent.
		return dto;
	}
	
}
