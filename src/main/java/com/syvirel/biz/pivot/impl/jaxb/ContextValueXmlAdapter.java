package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.impl.AContextValue;
import com.syvirel.fwk.serialization.InterfaceAdapter;

/**
 * XML Adapter for {@link IContextValue}
 */
public class ContextValueXmlAdapter extends InterfaceAdapter<AContextValue,IContextValue> {

}
