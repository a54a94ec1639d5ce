package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotDescription;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * XML adapter for IActivePivotDescription
 */
public class ActivePivotDescriptionAdapter extends InterfaceAdapter<ActivePivotDescription,IActivePivotDescription>{

}
