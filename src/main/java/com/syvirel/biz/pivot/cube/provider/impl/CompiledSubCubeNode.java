package com.syvirel.biz.pivot.cube.provider.impl;

import com.syvirel.biz.pivot.cube.provider.ICompiledSubCubeNode;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.filtering.ICondition;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Tree node use to represent a sub cube as a tree structure.
 *
 */
public class CompiledSubCubeNode implements ICompiledSubCubeNode {

	/** Hierarchy index into the local mapping */
	protected final int hierIdx;
	/** Level index inside the hierarchy */
	protected final int lvlIdx;
	/** Non null map used if some children of this node are constituted of int values */
	protected TIntObjectHashMap<CompiledSubCubeNode> dicChildren;
	/** Non null map used if some children of this node are constituted of String values */
	protected Map<String, CompiledSubCubeNode> stringChildren;
	
	/** Map used if some children are constituted of {@link ICondition} */ 
	protected Map<ICondition, CompiledSubCubeNode> condChildren;
	
	/** Non null node used when all children are authorized */
	protected CompiledSubCubeNode wildcardChild;
	
	final IHierarchicalMapping mapping;
	
	/** Coordinate index of this node's level, -1 for a leaf node */
	final int coordIdx;
	
	public CompiledSubCubeNode(int hierIdx, int lvlIdx, IHierarchicalMapping mapping) {
		super();
		this.hierIdx = hierIdx;
		this.lvlIdx = lvlIdx;
		// A level index past the hierarchy's last level makes this node a leaf: coordIdx is -1 and
		// add() refuses children.
		if(lvlIdx < mapping.getLevels(hierIdx).size()) {
			this.coordIdx = mapping.getCoordinate(hierIdx, lvlIdx);
		}else {
			coordIdx = -1;
		}
		this.mapping = mapping;
	}
	
	/**
	 * Element i of the path becomes a child at depth i below this node, reusing existing children.
	 * The loop body is empty; all work happens in the update clause. The shown add methods never
	 * return null, so only the path length ends the walk.
	 */
	public void contributePath(Object[] path) {
		int i = 0;
		for(CompiledSubCubeNode node = this; i<path.length && node!= null;node = node.add(path[i]),i++);
	}

	/**
	 * Same walk with dictionary positions; every element must be non-negative or addInt throws.
	 */
	public void contributePath(int[] path) {
		int i = 0;
		for(CompiledSubCubeNode node = this; i<path.length && node!= null;node = node.addInt(path[i]),i++);
	}
	
	/**
	 * Add a child to this node. The type of the value selects the children map.
	 * @param v the child to add.
	 * @return the new node or the node if the child already exist.
	 */
	protected CompiledSubCubeNode add(Object v) {
		// A path longer than the levels left below this node fails here.
		if(coordIdx < 0) {
			throw new IllegalStateException("A leaf node cannot have any child. Trying to add child " + v);
		}
		// The runtime type picks the children map. null stands for a wildcard that accepts every
		// member of this level.
		if(v instanceof Integer) {
			return addInt((Integer)v);
		}else if(v instanceof String) {
			return addString((String)v);
		}else if(v instanceof ICondition) {
			return addCondition((ICondition)v);
		}else if(v==null) {
			return addWildCard();
		}
		throw new IllegalStateException("Only Integers, String, ICondition or wildcards (null) are accepted as member of a path. Was " + v);
	}
	
	protected CompiledSubCubeNode addInt(int v) {
		if(v < 0) {
			throw new IllegalStateException(mapping.getHierarchy(hierIdx) + ", lvlIdx=" +lvlIdx	);
		}
		if(dicChildren==null) {
			dicChildren = new TIntObjectHashMap<>();
		}
		CompiledSubCubeNode nextNode = dicChildren.get(v);
		if(nextNode==null) {
			nextNode = newChildNode();
			dicChildren.put(v, nextNode);
		}
		return nextNode;
	
	}
	
	protected CompiledSubCubeNode addString(String v) {
		if(stringChildren==null) {
			stringChildren = new HashMap<>();
		}
		CompiledSubCubeNode nextNode = stringChildren.get(v);
		if(nextNode==null) {
			nextNode = newChildNode();
			stringChildren.put(v, nextNode);
		}
		return nextNode;
	}
	
	
	protected CompiledSubCubeNode addCondition(ICondition v) {
		if(condChildren== null) {
			condChildren = new HashMap<>();
		}
		CompiledSubCubeNode nextNode = condChildren.get(v);
		if(nextNode==null) {
			nextNode = newChildNode();
			condChildren.put(v,nextNode);
		}
		return nextNode;
	}
	
	/** {@return wildcard node}. Creates it if needed */
	protected CompiledSubCubeNode addWildCard() {
		if(wildcardChild==null) {
			wildcardChild = newChildNode();
		}
		return wildcardChild;
	}
	
	/** {@return a new child node}.*/
	protected CompiledSubCubeNode newChildNode() {
		return new CompiledSubCubeNode(this.hierIdx, lvlIdx+1, mapping);
	}

	@Override
	public boolean evaluate(int[] point) {
		// Reaching a leaf means every level along the path matched. The assert checks that a leaf
		// never received children.
		if(coordIdx < 0) {
			assert(noFilters());
			return true;
		}
		// point is indexed by coordinate and holds dictionary positions. Int and wildcard children
		// need no decoding, so they are tried first.
		int pos = point[coordIdx];				
		if(dicChildren != null) {
			CompiledSubCubeNode child = dicChildren.get(pos);
			if(child!= null && child.evaluate(point)) {
				return true;
			}
		}
		if(wildcardChild != null && wildcardChild.evaluate(point)) {
			return true;
		}
		
		// Initialized only if stringChildren or condChildren are initialized.
		Object discriminator = null;
		
		// The dictionary read happens only when a String or condition child exists, and at most
		// once per node.
		if(stringChildren != null) {
			discriminator = mapping.getDictionaries()[coordIdx].read(pos);
			// String children match on the toString() of the decoded member.
			CompiledSubCubeNode child = stringChildren.get(discriminator.toString());
			if(child != null && child.evaluate(point)) { 
				return true;
			}
		}
	
		if(condChildren != null) {
			discriminator =  discriminator == null ? mapping.getDictionaries()[coordIdx].read(pos) : discriminator;
			// All conditions are tried. The node accepts if any branch accepts, so siblings act as
			// an OR.
			for(Map.Entry<ICondition, CompiledSubCubeNode>  entry : condChildren.entrySet()) {
				if(entry.getKey().evaluate(discriminator)) {
					CompiledSubCubeNode child = entry.getValue();
					if(child != null && child.evaluate(point)) {
						return true;
					}
				}
			}
		}
			
		// If there is no filters we can return true.
		return noFilters(); 
	}
	
	/** Whether this node has no children at all. */
	protected boolean noFilters() {
		return(dicChildren == null && stringChildren == null && condChildren == null && wildcardChild == null);
	}

	@Override
	public String toString() {
		return "CompiledSubCubeNode [hierIdx=" + hierIdx + ", lvlIdx=" + lvlIdx + ", dicChildren=" + dicChildren
				+ ", stringChildren=" + stringChildren + ", condChildren=" + condChildren + ", wildcardChild="
				+ wildcardChild + ", coordIdx=" + coordIdx + "]";
	}
}
