package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.MeasureMemberDescription;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * JAXB adapter that allows the java interface {@link IMeasureMemberDescription} to be
 * serialized/deserialized with all the underlying implementations.
 */
public class MeasureMemberDescriptionAdapter extends InterfaceAdapter<MeasureMemberDescription, IMeasureMemberDescription> {

}
