package com.syvirel.pivot.mdx.meta;

/**
 * A named set.
 */
public interface IMdxNamedSet extends IMdxOlapElement, IHasFormulaSpecification {
}
