package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IEpochDimensionDescription;
import com.syvirel.biz.pivot.definitions.impl.EpochDimensionDescription;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * JAXB adapter that allows the java interface {@link IEpochDimensionDescription}
 * to be serialized/deserialized with all the underlying implementations.
 * 
 */
public class EpochDimensionDescriptionAdapter extends
        InterfaceAdapter<EpochDimensionDescription, IEpochDimensionDescription> {
}
