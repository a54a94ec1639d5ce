package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.List;
import java.util.Map;

/**
 * A parent axis member contains other members in this representation.
 * <p>
 * It is a parent in one or several hierarchies and has its own coordinates given by the discriminator.
 * 
 */
public interface IParentAxisMember extends IAxisMember {

	/**
	 * {@link ILeafAxisMember#EMPTY_LEAF} for empty leaves of parent members that are not on the
	 * leaf level.
	 */
	public static final String EMPTY = "EMPTY";

	/** {@inheritDoc} */
	@Override
	IParentAxisMember getParent();

	/**
	 * Returns all children of this member.
	 * 
	 * @return children
	 */
	Map<Object, ? extends IParentAxisMember> getChildren();

	/**
	 * Returns the inner member matching the specified coordinates
	 * in this member context and current thread.
	 * 
	 * @param discriminator
	 *            coordinate matching the level in given hierarchy.
	 * 
	 * @return member (or <code>null</code>)
	 */
	IParentAxisMember retrieveChild(String discriminator);

	/**
	 * Removes all elements in this member for all versions
	 */
	void clear();

	/**
	 * Returns <code>false</code> if this member contains non-deleted members inside. Needed
	 * by the garbage collection algorithm.
	 * 
	 * @return <code>true</code> if live member<child members may be deleted>, <code>false</code>
	 *         otherwise
	 */
	boolean isEmpty();

	/**
	 * @return <code>true</code> if and only if this member has no children.
	 */
	boolean isLeaf();

	/**
	 * Contributes the given member to this member.
	 * 
	 * @param hierarchy
	 *            of the competition
	 * @param memberPath
	 *            full path for the contributed member.
	 * @param batchID
	 *            contributors
	 * @throws ContributionException
	 *             in case anything goes wrong.
	 */
	void contributeMember(IHierarchy hierarchy, Object[] memberPath, long batchID) throws ContributionException;

	/**
	 * Contributes the given member to this member.
	 * 
	 * @param hierarchy
	 *            of the competition
	 * @param parent
	 *            of the <code>defaultMember</code>
	 * @param discriminator
	 *            coordinate of the member to contribute.
	 * @param overwrite
	 *            whether existing values are overwritten
	 */
	void contribute(IHierarchy hierarchy, IParentAxisMember parent, Object[] discriminator, boolean overwrite);

	/**
	 * Contributes the given member to this member.
	 * 
	 * @param hierarchy
	 *            of the competition
	 * @param member
	 *            member to contribute
	 * @param overwrite
	 *            if <code>true</code>. All members are overwritten with values from
	 *            <code>member</code>.
	 */
	void contribute(IHierarchy hierarchy, IAxisMember member, boolean overwrite);

	/**
	 * Appends members from <code>member</code>.
	 * 
	 * <p>
	 * This method follows the contract defined in {@link ReviewedAggregatesMerger} and
	 * {@link ArrayAggregatesMerger}. In particular, in <code>this</code> member all structural changes
	 * (ie <em>append</em> of data members or new child) have to be planned.<br>
	 * <em>Full data stored</em> is also added (if required) to the content version of the leaf
	 * member.<br>
	 * It is anticipated that one array will be nullish before it is used in order to avoid errors in
	 * boxing.
	 * 
	 * <p>
	 * Note that in practice, measures and their values are stored in the leaf members of the
	 * measures hierarchies ({@link IDataMember}).
	 * 
	 * @param hierarchy
	 *            to use <code>overwrite</code> property
	 * @param other
	 *            member to merge
	 * @param mergedBranches
	 *            add members of this member ovewritten by members from <code>other</code>
	 * @param branchesToDelete
	 *            members to drop <em>(only when overwrite is true)</em>
	 * @param overwrite
	 *            <code>true</code> if members of <code>this</code> member should be entirely
	 *            overwritten by <code>other</code> leaf members.<br>
	 *            See
	 *            {@link IAggregatesMerger#merge(Object, Object, com.selsaren.agg.impl.AggregatesArray, com.selsaren.agg.impl.AggregatesArray, boolean)}
	 * @throws MergeException
	 *             when any element trouble to merge is encountered.
	 */
	@Deprecated
	void merge(IHierarchy hierarchy, IHierarchy otherHierarchy, IParentAxisMember other, boolean overwrite, List<IMember> mergedBranches, List<IMember> branchesToDelete) throws MergeException;

	/**
	 * Merge members from <code>parent</code> into this member.
	 * 
	 * To merge two members is to merge their <em>measures</em>. The current hierarchy is
	 * updated as the destination.
	 * 
	 * @param hierarchy
	 *            current hierarchy
	 * @param otherHierarchy
	 *            hierarchy to merge from
	 * @param parent
	 *            unmanaged to merge.
	 * 
	 * @param overwrite
	 *            entirely erase content of this member when another member is merged
	 */
	@Deprecated
	void mergeMemberValues(IHierarchy hierarchy, IHierarchy otherHierarchy, IParentAxisMember parent, boolean overwrite);

	/**
	 * Merge members from <code>targetParent</code> into this member.
	 * 
	 * To merge two members is to merge their <em>measures</em>. All versions of the given member
	 * are merged into the current one.
	 * 
	 * @param hierarchy
	 *            to get source version
	 * @param targetParent
	 *            unmanaged to merge entirely.
	 * @param overwrite
	 *            overwrite current values
	 */
	@Deprecated
	void mergeLeafMemberValues(IHierarchy hierarchy, IHierarchy otherHierarchy, IParentAxisMember targetParent, boolean overwrite);

	/**
	 * Narrows the return type of the inherited clone so that callers keep a parent axis member and
	 * need no cast. Implementations must return an instance that still honours this interface,
	 * because merge and contribute code works on parent members and would fail on a plain axis
	 * member. Whether children, contributors or versioned content are copied or shared is up to
	 * each implementation, so a caller that mutates the clone must not assume the original stays
	 * untouched. Subinterfaces narrow it further in turn, as the transactional member does, and an
	 * override here must stay compatible with those narrower return types. The children map is
	 * keyed by discriminator, so a clone must keep the same discriminator if it is to stand in for
	 * the original inside its parent's map. Otherwise lookups through retrieveChild on the parent
	 * would miss it, and merges matching children by discriminator would see two distinct members.
	 */
	@Override
	IParentAxisMember clone();

}
