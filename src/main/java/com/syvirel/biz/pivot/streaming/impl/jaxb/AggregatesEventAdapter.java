package com.syvirel.biz.pivot.streaming.impl.jaxb;

import com.syvirel.biz.pivot.streaming.IAggregatesEvent;
import com.syvirel.biz.pivot.streaming.impl.AggregatesEvent;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * <p>
 * Customisation for Jaxb.<br/>
 * Careful danger here : do not respect the declared return type.
 * (i.e. {@link #marshal(IAggregatesEvent)} does not return the specified Interface, but its Implementation.)
 * </p>
 * 
 * @see IAggregatesEvent
 * @see AggregatesEvent
 * 
 */
public class AggregatesEventAdapter extends XmlAdapter<AggregatesEvent, IAggregatesEvent> {

	/* (non-Javadoc)
	 * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
	 */
	@Override
	public AggregatesEvent marshal(IAggregatesEvent itf) throws Exception {
		// The cast assumes every event marshalled through this adapter is an AggregatesEvent; any
		// other implementation fails here with a ClassCastException. A null event passes through
		// unchanged.
		return (AggregatesEvent) itf;
	}

	/* (non-Javadoc)
	 * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
	 */
	@Override
	public IAggregatesEvent unmarshal(AggregatesEvent dto) throws Exception {
		// No copy is made: the unmarshalled implementation is itself the interface instance.
		return dto;
	}
	
}
