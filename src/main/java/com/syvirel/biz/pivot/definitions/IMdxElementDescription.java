package com.syvirel.biz.pivot.definitions;

/**
 * definition of MDX element, that have a unique name
 */
public interface IMdxElementDescription {
	/** @return the unique (and human-readable) name for this element */
	String getUniqueName();
}
