package com.syvirel.pivot.mdx.meta;

/**
 * An element of a cube as MDX sees it: dimension, hierarchy, level, member, named set or member
 * property.
 */
public interface IMdxOlapElement {

	/** @return the name of the element */
	String getName();

	/** @return the unique name of the element, e.g. <code>[Geography].[City].[Paris]</code> */
	String getUniqueName();

}
