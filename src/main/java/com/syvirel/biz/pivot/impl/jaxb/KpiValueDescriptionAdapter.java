package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IKpiValueDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiValueDescription;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * JAXB adapter that allows the java interface {@link IKpiValueDescription} to
 * be serialized/deserialized with all the underlying implementations.
 * 
 * @category Kpis
 * 
 */
public class KpiValueDescriptionAdapter extends InterfaceAdapter<KpiValueDescription, IKpiValueDescription> {

}
