/*
 * A marker plugin definition for a set of calculated drillthrough columns.
 */
package com.syvirel.biz.pivot.definitions;

public interface ICalculatedDrillthroughColumnSetDescription extends IDescription, IPluginDefinition {

}
