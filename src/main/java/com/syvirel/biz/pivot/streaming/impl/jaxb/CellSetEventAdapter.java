package com.syvirel.biz.pivot.streaming.impl.jaxb;

import com.syvirel.biz.pivot.streaming.ICellSetEvent;
import com.syvirel.biz.pivot.streaming.impl.CellSetEvent;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * <p>
 * Customisation for Jaxb.<br/>
 * Careful danger here : do not respect the declared return type.
 * (i.e. {@link #marshal(ICellSetEvent)} does not return the specified Interface, but its Implementation.)
 * </p>
 * 
 * @see ICellSetEvent
 * @see CellSetEvent
 * 
 */
public class CellSetEventAdapter extends XmlAdapter<CellSetEvent, ICellSetEvent> {

	/* (non-Javadoc)
	 * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
	 */
	@Override
	public CellSetEvent marshal(ICellSetEvent itf) throws Exception {
		// Marshalling relies on every ICellSetEvent being a CellSetEvent; any other implementation
		// throws ClassCastException, and null stays null.
		return (CellSetEvent) itf;
	}
	
	
	/* (non-Javadoc)
	 * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
	 */
	@Override
	public ICellSetEvent unmarshal(CellSetEvent dto) throws Exception {
		// The JAXB-built CellSetEvent is handed back directly as the interface, with no
		// conversion.
		return dto;
	}
	
}
