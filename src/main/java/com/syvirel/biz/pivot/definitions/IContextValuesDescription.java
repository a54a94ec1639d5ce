/*
 * A collection of shared context values that can be filled through imports.
 */
package com.syvirel.biz.pivot.definitions;

import com.syvirel.biz.pivot.context.IContextValue;

public interface IContextValuesDescription extends IDescriptionWithImports<IContextValue> {

}
