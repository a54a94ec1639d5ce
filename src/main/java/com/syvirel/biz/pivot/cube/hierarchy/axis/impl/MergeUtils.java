package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMergeProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IParentAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Utility functions relative to the merge at the hierarchy and member level
 */
public class MergeUtils {

	public static ILevel getChildLevel(IHierarchy hierarchy ,IParentAxisMember member){
		// The child level sits at depth+1, so a member at depth -1 maps to level 0. A member on
		// the last level throws IndexOutOfBoundsException.
		return (ILevel) hierarchy.getLevels().get(member.getDepth()+1);
	}

	public static String getChildLevelName(IHierarchy hierarchy ,IParentAxisMember member){
		return getChildLevel(hierarchy, member).getName();
	}

	/**
	 * Remove the values of toMergeMember (the one that we want to remove but with all tree structure) From targetMember(data of a cube)
	 * 2 different cases :
	 * - if the childLevel of the Targetmember and toMergeMember as the same name, we can do a recursive call for each child of toMergeMember wit a corresponding child if targetMember
	 * - otherwise, the data of the targetMember are on AllMember, so we do a recursive call with this child and toMergeMember only
	 * At the root of the recursive call, a remove operation is added in the variables list as a leaf node has been reached.
	 * @param targetHierarchy
	 * @param toMergeHierarchy
	 * @param targetMember
	 * @param toMergeMember
	 * @param changedMembers returned list of member modified (addition into the list in case there is modification at a leaf level)
	 * @throws MergeException 
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void removeMerge(final IHierarchy targetHierarchy,
			final IHierarchy toMergeHierarchy,
			final IParentAxisMember targetMember,
			final IParentAxisMember toMergeMember,
			final List<IMember> changedMembers) throws MergeException {
		//the last level of the targetMember / toMergemember
		if(targetMember.isLeaf() && toMergeMember.isLeaf()){
			//we do not need to create member in the targetMember with the same discriminator as them because they already exist 
			targetMember.mergeLeafMemberValues(targetHierarchy, toMergeHierarchy, toMergeMember, true);
		}else{
			final Map<Object, ? extends IParentAxisMember> children = targetMember.getChildren();
			// Only the level names are compared. When they match, children are paired one to one
			// by discriminator.
			if(getChildLevelName(targetHierarchy, targetMember).equals(getChildLevelName(toMergeHierarchy, toMergeMember))){
				//We can then iterate through all the children of the toMergemember
				for (IParentAxisMember member : toMergeMember.getChildren().values()) {
					IParentAxisMember selectChild = children.get(member.getDiscriminator());
					if(selectChild == null){
						//it means that another member has the same discriminator but it is not equal according to the admin comparator
						final Collection<? extends IParentAxisMember> childrenOfChildren = children.values();
						// Only maps of up to 1000 children are scanned to tell a comparator fault
						// apart from a truly missing member. Larger maps go straight to the
						// generic error.
						if(children.size() <= 1000){
							for(IParentAxisMember child : childrenOfChildren){
								// If an equal discriminator is present but the map lookup missed
								// it, the map's comparator ordering is inconsistent.
								if(child.getDiscriminator().equals(member.getDiscriminator())){
									throw new MergeException(member.getDiscriminator() + " cannot been found. The comparator ("+ member.getLevelInfo().getComparator().toString()+") is not transitive.");
								}
							}
						}
						throw new MergeException(member.getDiscriminator() + " should have existed ");
					}
					if(member.isLeaf()){
						selectChild.mergeLeafMemberValues(targetHierarchy, toMergeHierarchy, member, true);
						// Only leaf children emptied by the removal are reported, and only when a
						// changedMembers list is given.
						if(selectChild.isEmpty() && changedMembers != null){
							((List) changedMembers).add(selectChild);
						}
					}else{
						removeMerge(targetHierarchy, toMergeHierarchy, selectChild, member, changedMembers);
					}
					// Emptied children are pruned from the target. This is a different map from
					// the one being iterated.
					if(selectChild.isEmpty()){
						children.remove(selectChild.getDiscriminator());
					}
				}
			}else{
				//otherwise, we put all the data of targetMember  into become the data of the child, assumed to be allMember
				final String selectChildName = getChildLevel(targetHierarchy,targetMember).getLevelInfo().getClassificationType() == ILevelInfo.ClassificationType.ALL ?
												"AllMember" : "EMPTY";
				final IParentAxisMember selectChild = children.get(selectChildName);
				if(selectChild == null){
					throw new MergeException(selectChildName + " should have existed ");
				}
				if(toMergeMember.isLeaf() && targetMember.isEmpty()){
					selectChild.mergeLeafMemberValues(targetHierarchy, toMergeHierarchy, toMergeMember, true);
					if(selectChild.isEmpty() && changedMembers != null){
						((List) changedMembers).add(selectChild);
					}
				}else{
					removeMerge(targetHierarchy, toMergeHierarchy, selectChild, toMergeMember, changedMembers);
				}
				if(selectChild.isEmpty()){
					children.remove(selectChild.getDiscriminator());
				}
			}
			// Children are processed before their parent, so the parent's own values are merged
			// last.
			targetMember.mergeMemberValues(targetHierarchy, toMergeHierarchy, toMergeMember, true);
		}
	}

	/**
	 * Add the values of TargetMember to a member having the same properties (name, discriminator)
	 * 2 different cases :
	 * - if the childLevel of the Targetmember and toMergeMember as the same name, we can do a recursive call for each child of toMergeMember wit a corresponding child if targetMember
	 * - otherwise, the data of the targetMember are on AllMember, so we do a recursive call with this child and toMergeMember only
	 * When a remove operation is detected, it is directly done on the AxisMember
	 * @param targetHierarchy
	 * @param toMergeHierarchy
	 * @param targetMember
	 * @param toMergeMember
	 * @param changedMembers returned list of member modified (addition into the list in case there is modification at a leaf level)
	 * @throws MergeException 
	 */
	public static void addMerge(final AxisHierarchy targetHierarchy,
			final IHierarchy toMergeHierarchy,
			final ITransactionalAxisMember targetMember,
			final IParentAxisMember toMergeMember,
			final List<IMember> changedMembers) throws MergeException {
		// The standard procedure is used. Call addProcedureMerge directly to supply another one,
		// or null to merge structure only.
		addProcedureMerge(targetHierarchy, toMergeHierarchy, targetMember, toMergeMember, changedMembers, new StandardMergeProcedure());
	}	

	@SuppressWarnings("unchecked")
	public static <T extends IParentAxisMember> void addProcedureMerge(final AxisHierarchy targetHierarchy,
			final IHierarchy toMergeHierarchy,
			final ITransactionalAxisMember targetMember,
			final T toMergeMember,
			final List<IMember> changedMembers,
			final IMergeProcedure<T> mergeProcedure) throws MergeException {

		// Here both sides are leaves, so no children are created and only the procedure runs.
		if(targetMember.isLeaf() && toMergeMember.isLeaf()){
			//we do not need to create member in the targetMember with the same discriminator as them because they already exist 
			if(mergeProcedure != null){
				mergeProcedure.merge(targetHierarchy,toMergeHierarchy,targetMember,toMergeMember);
			}
			return;
		}else{
			final Map<Object, ITransactionalAxisMember> children = (Map<Object, ITransactionalAxisMember>) targetMember.getChildren();
			if(getChildLevelName(targetHierarchy, targetMember).equals(getChildLevelName(toMergeHierarchy, toMergeMember))){
				for (final IParentAxisMember m : toMergeMember.getChildren().values()) {
					T member = (T) m;
					boolean toAdd = false;
					ITransactionalAxisMember selectChild = children.get(member.getDiscriminator());
					if(selectChild == null){
						// A depth of -1 marks the node above the first level, so members created
						// directly under it get a null parent.
						selectChild = targetHierarchy.createMember(member.getDiscriminator(), member.getName(),targetMember.getDepth() == -1 ? null : targetMember);
						// The child is inserted before the recursion so that the recursive call
						// fills it in place.
						children.put(selectChild.getDiscriminator(), selectChild);
						toAdd = true;
					}
					// Only leaves that were newly created are reported as changed.
					if(member.isLeaf() && toAdd && changedMembers != null){
						changedMembers.add(selectChild);
					}
					addProcedureMerge(targetHierarchy, toMergeHierarchy, selectChild, member, changedMembers, mergeProcedure);

					// A child that is still empty after the merge is removed again, which undoes a
					// creation that brought no values.
					if(selectChild.isEmpty()){
						children.remove(selectChild.getDiscriminator());
					}
				}
			}else{
				//we add the values of the mergeMember to the allMember
				if(toMergeMember.isLeaf() && targetMember.isEmpty() && toMergeMember.isEmpty()){
					//there are no values to merge here and no children (a parent cannot be empty without children)
					//this happens when the contributors external ids are removed but the tree is not cleaned
					return;
				}

				final boolean hasAll = getChildLevel(targetHierarchy,targetMember).getLevelInfo().getClassificationType() == ILevelInfo.ClassificationType.ALL;
				ITransactionalAxisMember selectChild = hasAll ? children.get("AllMember") : children.get("EMPTY") ;
				if(selectChild == null){
					String childName = hasAll ? "AllMember" : "EMPTY" ;
					// The placeholder uses the same fixed string as both discriminator and name,
					// so the lookup above finds it next time.
					selectChild = targetHierarchy.createMember(childName, childName,targetMember.getDepth() == -1 ? null : targetMember);
					children.put(selectChild.getDiscriminator(), selectChild);
					// A newly created placeholder is reported whether or not it is a leaf.
					if (changedMembers != null) {
						changedMembers.add(selectChild);
					}
				}
				addProcedureMerge(targetHierarchy, toMergeHierarchy, selectChild, toMergeMember, changedMembers, mergeProcedure);
			}
		}
		// The procedure runs after the children (post-order) on every non-leaf member too. With a
		// null procedure only the tree structure changes.
		if(mergeProcedure != null){
			mergeProcedure.merge(targetHierarchy,toMergeHierarchy,targetMember,toMergeMember);
		}
	}
	
	@SuppressWarnings("unused")
	public void isCoherent(final AxisHierarchy hierarchy){
		final List<? extends ILevel> currentLevels = hierarchy.getLevels();
		// The loop starts at size-2 because members on the last level have no children to sum.
		for(int i=currentLevels.size()-2; i>=0; i--){
			final List<? extends IParentAxisMember> members = hierarchy.retrieveMembers(i);
			for(IParentAxisMember member : members){
				final Object[] array = new Object[member.getObjectPath().length + 1];
				int j=0;
				for(final Object path : member.getObjectPath()){
					array[j] = path;
					j++;
				}
				// The member's path is extended by one null entry, and the members retrieved for
				// it are summed as its children.
				array[member.getObjectPath().length] = null;
				final List<? extends IParentAxisMember> child = hierarchy.retrieveMembers(array);
				long count = 0;
				for(IParentAxisMember c : child){
					count += ((ITransactionalAxisMember)c).getContributorsCount();
				}
				// A mismatch throws IllegalStateException, naming the member, its count, the
				// children and their total.
				if(count!= ((ITransactionalAxisMember)member).getContributorsCount()){
					throw new IllegalStateException(member + " has count " + ((ITransactionalAxisMember)member).getContributorsCount() + " but " + child + " has count " + count );
				}
			}
		}
	}
}
