package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotSchemaDescription;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * XML adapter for IActivePivotSchemaDescription
 */
public class ActivePivotSchemaDescriptionAdapter extends InterfaceAdapter<ActivePivotSchemaDescription,IActivePivotSchemaDescription>{

}
