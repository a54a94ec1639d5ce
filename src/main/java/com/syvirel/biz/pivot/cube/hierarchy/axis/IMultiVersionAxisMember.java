package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.selsaren.util.IRangeUnion;

import java.util.Collection;

/**
 * Version-aware Axis Member.
 * 
 * 
 */
public interface IMultiVersionAxisMember {

	/**
	 * Returns the underlying version-unaware member.
	 * 
	 * @return the member
	 */
	IAxisMember getUnderlying();

	/**
	 * Returns the parent multiversion member.
	 * 
	 * @return the parent member
	 */
	IMultiVersionAxisMember getParent();

	/**
	 * Returns true if the member exists at the specified version.
	 * 
	 * @param version
	 *            the version to check
	 * 
	 * @return <code>true</code> if it exists, <code>false</code> otherwise
	 */
	boolean exists(long version);

	/**
	 * Returns true if the member exists during the given range of version.
	 * 
	 * @param fromIncluded
	 *            lower bound of the version range
	 * @param toIncluded
	 *            upper bound of the version range
	 * 
	 * @return <code>true</code> if it exists, <code>false</code> otherwise
	 */
	boolean exists(long fromIncluded, long toIncluded);

	/**
	 * Returns the child multiversion member from the parent member and the given discriminator
	 * 
	 * @param discriminator
	 *            the discriminator of the child member
	 * 
	 * @return the child member if existing, null otherwise
	 */
	IMultiVersionAxisMember getChild(Object discriminator);

	/**
	 * @return the children
	 */
	Collection<? extends IMultiVersionAxisMember> getChildren();

	/**
	 * @return the number of children
	 */
	int getChildrenCount();

	/**
	 * Returns the multiversion child from the parent member and the given name and version
	 * 
	 * @param version
	 *            the version
	 * 
	 * @param name
	 *            the name of the child member
	 * 
	 * @return the child member if existing, null otherwise
	 */
	IMultiVersionAxisMember retrieveChild(long version, String name);

	/**
	 * Returns true if the member is a leaf at that version (meaning that it does not have any
	 * children at that version)
	 * 
	 * @param version
	 *            the version
	 * 
	 * @return <code>true</code> if it is leaf, <code>false</code> otherwise
	 */
	boolean isLeaf(long version);
	
	/**
	 * Asks for all (possibly partial) children of this member to be discarded.
	 * Children that have been created only at a version inside the provided range are entirely removed.
	 * Children with at least one visible version outside of the provided range are not removed.
	 * 
	 * In practice, this method is called to cleanup deleted data from the members hierarchy, using a version range provided by continuous query delaying.
	 * 
	 * This is called on a member shared with the living version when cleaning the member hierarchy with one of the provided version range, and on a copy of the member
	 * in all other cases.
	 * Hierarchy variants, that hold information about measures, override this method in order to perform the required clean-up.
	 * 
	 * @param range the version range used for cleanup, bounds included.
	 * 
	 * @return <code>true</code> if the method ended up with out of range child, <code>false</code> otherwise
	 */
	boolean discard(IRangeUnion.Range range);
}
