/*
 * A collection of axis dimension descriptions that can be filled through imports.
 */
package com.syvirel.biz.pivot.definitions;

public interface IAxisDimensionsDescription extends IDescriptionWithImports<IAxisDimensionDescription> {

}
