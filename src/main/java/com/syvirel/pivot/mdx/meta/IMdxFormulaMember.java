package com.syvirel.pivot.mdx.meta;

/**
 * A calculated member.
 */
public interface IMdxFormulaMember extends IMdxFixedMember, IHasFormulaSpecification {
}
