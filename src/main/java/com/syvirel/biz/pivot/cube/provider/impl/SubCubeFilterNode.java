package com.syvirel.biz.pivot.cube.provider.impl;

import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.types.IPluginValue;

import gnu.trove.map.hash.THashMap;

import java.util.List;

/**
 * Represents the filtering rules of a SubCubeTree as a Trie like structure.
 * Each node is an hierarchy level.<br> 
 * The mapping and the index of the hierarchy are stored to insure fast access to the cube coordinates
 * and thus avoid mem allocation.
 */
public class SubCubeFilterNode{

	public static interface SubCubeNodeFactory<NodeType> extends IPluginValue {
		NodeType createNode(SubCubeFilterNode axisMember);
		Class<NodeType> getNodeType();
	}

	/**
	 * hierIdx is passed to the mapping as hierIdx + 1.
	 */
	protected final int hierIdx;
	/**
	 * lvlIdx is -1 for the root; children are one level deeper than their parent.
	 */
	protected final int lvlIdx;

	protected THashMap<Object, SubCubeFilterNode> allowedValuesChildren;

	protected int maxDepth = 0;
	protected final IHierarchicalMapping mapping;

	/**
	 * Constructor.
	 * @param hierIdx the hierarchy index.
	 * @param lvlIdx the level index, -1 for the root node.
	 * @param mapping the hierarchical mapping.
	 */
	public SubCubeFilterNode(int hierIdx, int lvlIdx, IHierarchicalMapping mapping) {
		this.hierIdx = hierIdx;
		this.lvlIdx = lvlIdx;
		this.mapping = mapping;
	}
	
	public int getHierarchyIndex() {
		return hierIdx;
	}
	
	public IHierarchicalMapping getHierarchicalMapping() {
		return mapping;
	}

	public boolean isRoot(){
		return lvlIdx == -1;
	}

	public int getMaxDepth(){
		return this.maxDepth;
	}

	public void addPath(final List<?> memberPath){
		// This records the full path length even when add stops early at an analysis level.
		this.maxDepth = Math.max(this.maxDepth, memberPath.size());
		{
			int i = 0;
			SubCubeFilterNode currentNode = this;
			// A null child means the next level is an analysis level, and the rest of the path is
			// dropped.
			while(currentNode != null && i < memberPath.size()){
				currentNode = currentNode.add(memberPath.get(i));
				i++;
			}
		}
	}

	/**
	 * Registers a child node for the given member discriminator.
	 * @return the child node, or <code>null</code> if the next level is an analysis level
	 */
	protected SubCubeFilterNode add(Object memberDiscriminator) {
		int nextLvl = this.lvlIdx + 1;
		// The first level below the root is always accepted when the hierarchy has an All level.
		// Otherwise only non-analysis levels get children.
		if((nextLvl <= 0 && mapping.hierarchyHasAll(hierIdx+1)) ||
				!mapping.isAnalysisLevel(mapping.getCoordinate(hierIdx+1, nextLvl))){

			if (allowedValuesChildren == null) {
				allowedValuesChildren = new THashMap<Object, SubCubeFilterNode>();
			} else if (allowedValuesChildren.contains(memberDiscriminator)) {
				return allowedValuesChildren.get(memberDiscriminator);
			}

			SubCubeFilterNode newChild = new SubCubeFilterNode(this.hierIdx, nextLvl, mapping);
			allowedValuesChildren.put(memberDiscriminator, newChild);
			return newChild;
		}else{
			return null;
		}
	}

	public boolean isAllowed(Object member){
		// A null map means unfiltered and allows everything; an empty map, as made by
		// ensureFilters, allows nothing.
		return allowedValuesChildren == null || allowedValuesChildren.containsKey(member);
	}
	public SubCubeFilterNode getChildNode(Object member){
		return allowedValuesChildren!=null?allowedValuesChildren.get(member):null;
	}
	public boolean allowsAll(){
		return allowedValuesChildren==null;
	}
	public int nbFiltered(){
		// -1 marks an unfiltered node, as distinct from 0, which means filtered to nothing.
		return allowedValuesChildren==null?-1:allowedValuesChildren.size();
	}
	public void ensureFilters(){
		if (this.allowedValuesChildren == null) {
			allowedValuesChildren = new THashMap<Object, SubCubeFilterNode>();
		}
	}

	public boolean evaluate(int[] point) {
		if (this.isRoot()) {
			// At the root, no filter or an empty filter rejects the point. Below the root, the
			// same case accepts it.
			if (nbFiltered() < 1) {
				return false;
			}
			return recurseEvaluate(point);
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * Check the validity of the path until its first invalid node or the whole path if it is valid.
	 */
	protected boolean recurseEvaluate(int[] point) {
		if(nbFiltered()<1){ // no filters => this path is allowed
			return true;
		}
		// At the All level the child key is the literal "AllMember" rather than a value read from
		// a dictionary.
		Object allowedValue = "AllMember";
		if(!(lvlIdx+1<=0 && mapping.hierarchyHasAll(hierIdx+1))){
			int coordIdx = this.mapping.getCoordinate(hierIdx+1, lvlIdx+1);
			// point is indexed by coordinate and holds the dictionary position of the member.
			int pos = point[coordIdx];
			allowedValue = this.mapping.getDictionaries()[coordIdx].read(pos);
		}

		SubCubeFilterNode childNode = allowedValuesChildren.get(allowedValue);
		if(childNode==null){ // this path is filtered by the subCube tree 
			return false;
		}
		return childNode.recurseEvaluate(point);
	}


}
