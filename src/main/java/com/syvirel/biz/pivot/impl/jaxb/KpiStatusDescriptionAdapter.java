package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IKpiStatusDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiStatusDescription;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * JAXB adapter that allows the java interface {@link IKpiStatusDescription} to
 * be serialized/deserialized with all the underlying implementations.
 * 
 * @category Kpis
 * 
 */
public class KpiStatusDescriptionAdapter extends InterfaceAdapter<KpiStatusDescription, IKpiStatusDescription> {

}
