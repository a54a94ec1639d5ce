package com.syvirel.biz.pivot.cube.provider.impl;

import com.selsaren.dic.IDictionary;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.ISubCubeTree;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.provider.ICompiledSubCubeNode;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.IQueryCache;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Compiles subCube restrictions into {@link ICompiledSubCubeNode}s.
 * When query cache is activated, tries to reuse already compiled nodes.
 */
public class SubCubeCompiler{

	/**
	 * Returns or create a subCube node list from the given mapping and context
	 */
	public static ICompiledSubCubeNode[] getOrCompile(IContext context, IHierarchicalMapping mapping, List<? extends IHierarchy> hierarchies) {
		if(context==null){
			throw new NullPointerException("Missing context");
		}
		if(mapping==null){
			throw new NullPointerException("Missing mapping");
		}

		ISubCubeProperties subCubeProperties = (ISubCubeProperties) context.get(ISubCubeProperties.class);

		// Cache optimization 
		IQueryCache queryCache = (IQueryCache) context.get(IQueryCache.class);
		SubCubeCompilerKey subCubeKey = (queryCache != null) ? new SubCubeCompilerKey(subCubeProperties, hierarchies, mapping) : null;
		if(queryCache!=null){
			Object cached = queryCache.get(subCubeKey);
			if (cached != null) {
				// A cached SubCubeCompilerKey is the marker for an earlier compile that returned
				// null, because the cache cannot hold null and a missing entry means a miss.
				if (cached instanceof SubCubeCompilerKey) {
					return null; // this key was already compiled, but it did not give a subCube
				} else {
					return (ICompiledSubCubeNode[]) cached;
				}
			}
		}

		ICompiledSubCubeNode[] nodes = compile(subCubeProperties, mapping, hierarchies);

		// Cache write
		if (queryCache != null) {
			// The key itself is stored in place of a null result so that an empty outcome is also
			// reused; see the instanceof check above.
			queryCache.put(subCubeKey, (nodes != null) ? nodes : subCubeKey);
		}

		return nodes;
	}

	/**
	 * A null array or a null slot places no restriction, so the point is accepted; every non-null
	 * node must accept it.
	 */
	public static boolean evaluate(ICompiledSubCubeNode[] nodes, int[] point) {
		if (nodes != null) {
			final int numNodes = nodes.length;
			for (int nodeIdx = 0; nodeIdx < numNodes; nodeIdx++) {
				final ICompiledSubCubeNode node = nodes[nodeIdx];
				if (node != null && !node.evaluate(point)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Compile a set of {@link ICompiledSubCubeNode} from the given
	 * {@link ISubCubeProperties}, {@link IHierarchicalMapping} and {@link IHierarchy} Hierarchies
	 */
	public static ICompiledSubCubeNode[] compile(ISubCubeProperties subCubeProperties, IHierarchicalMapping mapping,
			List<? extends IHierarchy> cubeHierarchies) {
		// With no properties the result is null, which evaluate treats as accepting every point.
		if (subCubeProperties == null) {
			return null;
		}

		// Create a map hierarchyOrdinal->hierarchyIdx
		final TIntIntMap ordinalToIdxMap = new TIntIntHashMap(mapping.getHierarchyCount());
		int hierCnt = 0;
		for (IHierarchyInfo hInfo : mapping.getHierarchies()) {
			// The index is the hierarchy's position in mapping.getHierarchies(), and the nodes
			// array uses the same order.
			ordinalToIdxMap.put(hInfo.getOrdinal(), hierCnt);
			hierCnt++;
		}
		// Iterate over hierarchies
		final ICompiledSubCubeNode[] nodes = new ICompiledSubCubeNode[hierCnt];
		hierLoop: for (IHierarchy h : cubeHierarchies) {
			final int ordinal = h.getOrdinal();
			// The hierarchy of ordinal 0 is never filtered
			if (ordinal == 0) {
				continue;
			}
			// Trove returns its no-entry value for an absent key, so every cube hierarchy ordinal
			// is expected to be in the mapping.
			final int hIdx = ordinalToIdxMap.get(ordinal);

			// Get The subCubetree for this hierarchy
			// If there's non, there's nothing to Filter
			String dName = h.getHierarchyInfo().getDimensionInfo().getName();
			String hName = h.getName();
			ISubCubeTree tree = subCubeProperties.getSubCubeTree(dName, hName);
			if (null == tree) {
				continue hierLoop;
			}

			// Extract restriction depth only if it is on a non-analysis level.
			final List<? extends ILevel> levels = h.getLevels();
			int maxDepth = tree.getRestrictionDepth();
			// This walks up from the restriction depth past analysis levels, for example depth 3
			// with level 3 analysis gives 2. The restriction depth must be a valid index into
			// levels.
			while (maxDepth >= 0 && levels.get(maxDepth).getLevelInfo().getClassificationType().isAnalysis()) {
				maxDepth--;
			}

			// If the maxDepth level is less than 0,
			// it means this Hierarchy only has ANA Levels,
			// no subCube is compiled at all
			if (maxDepth < 0) {
				return null;
			}
			final Set<IAxisMember> members = tree.retrieveAxisMembers(maxDepth, (IAxisHierarchy) h);
			if (members.isEmpty()) {
				// There is no possible paths here, the whole subCube is excluded
				nodes[hIdx] = AllExcludedCompiledSubCubeNode.INSTANCE;
				// One all-excluded node makes evaluate reject every point, so the remaining
				// hierarchies are not compiled.
				break hierLoop;
			}

			// If the hierarchy has an AGG level, we can only filter from the first leaf level
			final int rootLvlIdx;
			// With an All level, level 0 holds only the All member. A restriction that stops there
			// filters nothing, and compiling starts at level 1.
			if (mapping.hierarchyHasAll(hIdx)) {
				if (maxDepth == 0) {
					continue hierLoop;
				}
				rootLvlIdx = 1;
			} else {
				rootLvlIdx = 0;
			}

			// Create the hierarchy root node
			final CompiledSubCubeNode rootNode = new CompiledSubCubeNode(hIdx, rootLvlIdx, mapping);

			// Build the list of the hierarchy's levels dictionaries
			@SuppressWarnings("unchecked")
			final IDictionary<Object>[] dics = new IDictionary[maxDepth + 1 - rootLvlIdx];
			for (int i = 0; i < dics.length; i++) {
				final int coordIdx = mapping.getCoordinate(hIdx, i + rootLvlIdx);
				dics[i] = mapping.getDictionaries()[coordIdx];
			}


			// Fill the root node with the members path
			final Object[] path = new Object[dics.length]; // byRef array, avoids allocating array each time.
			final int[] intPath = new int[dics.length];
			memberLoop: for (IAxisMember m : members) {

				// i is the member's slot in dics and path, which are shifted by rootLvlIdx.
				int i = m.getDepth() - rootLvlIdx;
				// round trip to parent
				if(m.getDepth()==maxDepth){
					// Since we need an array for the "contributePath(int[])" method, either we have to allocate one each time
					// Or we fill it into an int[] member
					
					// Resolve the path to the int[] cell position
					for (; i >= 0; i--) {
						final int pos = dics[i].getPosition(m.getDiscriminator());
						if (pos < 0) {
							assert false : "The member's discriminator is not in the dictionary: "+m.toString()+". Hierarchy: "+h.getHierarchyInfo().toString();
							// ignore this member
							continue memberLoop;
						}
						intPath[i] = pos;
						// Walking to the parent fills the path from the member's level back to the
						// root level.
						m = m.getParent();
					}
					rootNode.contributePath(intPath);
				}else{
					// This clears cells left below this member's depth by a previous, deeper
					// member. For example, with length 3 and i = 0, cells 1 and 2 become null.
					Arrays.fill(path, i+1, path.length, null);
	
					// Resolve the path to the Object[] member path
					for (; i >= 0; i--) {
						final int pos = dics[i].getPosition(m.getDiscriminator());
						if (pos < 0) {
							assert false : "The member's discriminator is not in the dictionary: "+m.toString()+". Hierarchy: "+h.getHierarchyInfo().toString();
							// ignore this member
							continue memberLoop;
						}
						path[i] = pos;
						m = m.getParent();
					}
					rootNode.contributePath(path);
				}
			}

			// No path was contributed because every member was skipped, so nothing in this
			// hierarchy can match.
			if (rootNode.dicChildren.isEmpty()) {
				nodes[hIdx] = AllExcludedCompiledSubCubeNode.INSTANCE;
				break hierLoop;
			} else {
				nodes[hIdx] = rootNode;
			}
		}

		return nodes;
	}

	/**
	 * This is a stateless singleton that rejects every point.
	 */
	static final class AllExcludedCompiledSubCubeNode implements ICompiledSubCubeNode {
		static final ICompiledSubCubeNode INSTANCE = new AllExcludedCompiledSubCubeNode();
		private AllExcludedCompiledSubCubeNode() {}
		@Override
		public boolean evaluate(int[] point) {
			return false;
		}
	}

	/**
	 * Equality covers all three inputs to compile, so equal keys yield the same compiled nodes.
	 */
	protected static class SubCubeCompilerKey {
		protected final ISubCubeProperties subCubeProperties;
		protected final List<? extends IHierarchy> hierarchies;
		protected final IHierarchicalMapping mapping;
		public SubCubeCompilerKey(final ISubCubeProperties subCubeProperties, final List<? extends IHierarchy> hierarchies, final IHierarchicalMapping mapping) {
			this.subCubeProperties = subCubeProperties;
			this.hierarchies = hierarchies;
			this.mapping = mapping;
		}
		/**
		 * This is consistent with equals, since it hashes the same three fields with the same null
		 * handling.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (hierarchies == null ? 0 : hierarchies.hashCode());
			result = prime * result + ((mapping == null) ? 0 : mapping.hashCode());
			result = prime * result + ((subCubeProperties == null) ? 0 : subCubeProperties.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SubCubeCompilerKey other = (SubCubeCompilerKey) obj;
			if (hierarchies == null) {
				if (other.hierarchies != null)
					return false;
			} else if (!hierarchies.equals(other.hierarchies))
				return false;
			if (mapping == null) {
				if (other.mapping != null)
					return false;
			} else if (!mapping.equals(other.mapping))
				return false;
			if (subCubeProperties == null) {
				if (other.subCubeProperties != null)
					return false;
			} else if (!subCubeProperties.equals(other.subCubeProperties))
				return false;
			return true;
		}
		
	}

}
