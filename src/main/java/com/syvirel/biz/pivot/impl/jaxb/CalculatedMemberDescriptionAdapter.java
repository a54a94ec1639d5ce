package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedMemberDescription;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * XML adapter for {@link ICalculatedMemberDescription}.
 */
public class CalculatedMemberDescriptionAdapter extends InterfaceAdapter<CalculatedMemberDescription, ICalculatedMemberDescription>{

}
