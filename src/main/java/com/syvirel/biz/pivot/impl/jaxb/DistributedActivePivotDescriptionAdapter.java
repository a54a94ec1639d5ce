package com.syvirel.biz.pivot.impl.jaxb;

import com.selsaren.definitions.impl.DistributedActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IDistributedActivePivotDescription;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * XML adapter for IDistributedActivePivotDescription.
 */
public class DistributedActivePivotDescriptionAdapter extends InterfaceAdapter<DistributedActivePivotDescription,IDistributedActivePivotDescription>{
	
}
