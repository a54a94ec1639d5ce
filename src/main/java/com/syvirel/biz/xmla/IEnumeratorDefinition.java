/*
 * Plugin describing an enumeration: one simple XMLA value type and its values.
 */
package com.syvirel.biz.xmla;

import com.syvirel.fwk.types.IPluginValue;

import java.util.Collection;

public interface IEnumeratorDefinition extends IPluginValue {

    IXmlaSimpleType<?> getType();

    Collection<IEnumeratorValue> getValues();

}
