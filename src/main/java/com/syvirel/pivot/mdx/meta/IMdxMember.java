package com.syvirel.pivot.mdx.meta;

/**
 * A member of a hierarchy: a fixed member, or a range standing for all the members of a level
 * (below a member).
 */
public interface IMdxMember extends IMdxOlapElement {

	/** @return the hierarchy of the member */
	IMdxHierarchy getHierarchy();

	/** @return the level of the member */
	IMdxLevel getLevel();

	/** @return the parent of the member, null on the first level */
	IMdxMember getParent();

	/** @return the number of members from the first level down to this one (1 on the first level) */
	int getDepth();

	/** @return the value that tells the member apart among its siblings, null for a range */
	Object getDiscriminator();

}
