package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IKpiGoalDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiGoalDescription;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * JAXB adapter that allows the java interface {@link IKpiGoalDescription} to be
 * serialized/deserialized with all the underlying implementations.
 * 
 * @category Kpis
 * 
 */
public class KpiGoalDescriptionAdapter extends InterfaceAdapter<KpiGoalDescription, IKpiGoalDescription> {

}
