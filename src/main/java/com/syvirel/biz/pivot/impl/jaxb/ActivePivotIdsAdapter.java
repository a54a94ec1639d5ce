package com.syvirel.biz.pivot.impl.jaxb;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XML adapter for collections of ActivePivot IDs.
 */
public class ActivePivotIdsAdapter extends XmlAdapter<ActivePivotIdsAdapter.ActivePivotId, String>{

	/**
	 * XML representation of an ActivePivot id
	 */
	public static class ActivePivotId {
		
		/** The Active Pivot Id */
		@XmlAttribute(required=true)
		public String id;
		
	}
	
	@Override
	public ActivePivotId marshal(String id) throws Exception {
		// A null id is carried through unchanged, even though the attribute is declared required.
		ActivePivotId activePivotId = new ActivePivotId();
		activePivotId.id = id;
		return activePivotId;
	}

	@Override
	public String unmarshal(final ActivePivotId activePivotId) throws Exception {
		// A null element passed in here would throw; JAXB normally skips the adapter for absent
		// elements.
		return activePivotId.id;
	}
	

}
