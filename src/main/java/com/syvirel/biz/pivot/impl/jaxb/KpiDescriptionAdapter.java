package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiDescription;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * JAXB adapter that allows the java interface {@link IKpiDescription} to be
 * serialized/deserialized with all the underlying implementations.
 * 
 * @category Kpis
 * 
 */
public class KpiDescriptionAdapter extends InterfaceAdapter<KpiDescription, IKpiDescription> {

}
