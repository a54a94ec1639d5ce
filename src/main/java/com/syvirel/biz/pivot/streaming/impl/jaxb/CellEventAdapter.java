package com.syvirel.biz.pivot.streaming.impl.jaxb;

import com.syvirel.biz.pivot.streaming.ICellEvent;
import com.syvirel.biz.pivot.streaming.impl.CellEvent;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * <p>
 * Customisation for Jaxb.<br/>
 * Careful danger here : do not respect the declared return type.
 * (i.e. {@link #marshal(ICellEvent)} does not return the specified Interface, but its Implementation.)
 * </p>
 * 
 * @see ICellEvent
 * @see CellEvent
 * 
 */
public class CellEventAdapter extends XmlAdapter<CellEvent, ICellEvent> {

	/* (non-Javadoc)
	 * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
	 */
	@Override
	public CellEvent marshal(ICellEvent itf) throws Exception {
		// Only CellEvent instances can be marshalled; any other ICellEvent implementation throws
		// ClassCastException, while null passes through as null.
		return (CellEvent) itf;
	}
	
	
	/* (non-Javadoc)
	 * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
	 */
	@Override
	public ICellEvent unmarshal(CellEvent dto) throws Exception {
		// The unmarshalled DTO already implements ICellEvent, so it is returned as is.
		return dto;
	}
	
}
