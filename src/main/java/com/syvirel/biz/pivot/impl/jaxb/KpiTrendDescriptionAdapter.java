package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IKpiTrendDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiTrendDescription;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * JAXB adapter that allows the java interface {@link IKpiTrendDescription} to
 * be serialized/deserialized with all the underlying implementations.
 * 
 * @category Kpis
 * 
 */
public class KpiTrendDescriptionAdapter extends InterfaceAdapter<KpiTrendDescription, IKpiTrendDescription> {

}
