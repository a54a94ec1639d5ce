package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotManagerDescription;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * JAXB adapter that allows the java interface
 * {@link IActivePivotManagerDescription} to be serialized/deserialized with all the
 * underlying implementations.
 * 
 */
public class ManagerDescriptionAdapter extends InterfaceAdapter<ActivePivotManagerDescription, IActivePivotManagerDescription> {

}
