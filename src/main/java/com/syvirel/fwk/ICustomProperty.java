package com.syvirel.fwk;

import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * A property built through its extended plugin, from a name and possibly an expression.
 */
public interface ICustomProperty extends IProperty, IExtendedPluginValue {

}
