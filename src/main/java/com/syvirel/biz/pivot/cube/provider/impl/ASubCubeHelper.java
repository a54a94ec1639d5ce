package com.syvirel.biz.pivot.cube.provider.impl;

import com.selsaren.logging.MessagesQueries;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.IQueryCache;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

/**
 * Helper class for sub cubes manipulation. Store the dimensions restrictions.
 *
 */
public abstract class ASubCubeHelper {
	/** Logger */
	protected static final Logger LOGGER = MessagesQueries.getLogger(ASubCubeHelper.class);

	/** The root nodes of the restriction tree. */
	protected final SubCubeFilterNode[] rootNodes;

	/** Cache for the sub cube nodes cache passed as parameter */
	protected final ConcurrentMap<SubCubeFilterNode.SubCubeNodeFactory<?>, Object[]> subCubeNodesCache =
		new ConcurrentHashMap<SubCubeFilterNode.SubCubeNodeFactory<?>, Object[]>();

	/**
	 * Constructor
	 *
	 * @param subCubeProperties
	 *            Sub cube properties
	 * @param hierarchies
	 *            The hierarchies
	 * @param mapping
	 *            The hierarchical mapping reflecting the coordinates to hierarchies structure
	 */
	protected ASubCubeHelper(
			ISubCubeProperties subCubeProperties,
			List<? extends IHierarchy> hierarchies,
			IHierarchicalMapping mapping) {
		// Retrieve the list of restricted hierarchies
		Map<String, Set<String>> restrictedAxisDimensions;
		// Null properties mean no restriction at all, and rootNodes stays null.
		if (subCubeProperties == null) {
			restrictedAxisDimensions = null;
		} else if (subCubeProperties.isAccessGranted()) {
			// With access granted, only the listed hierarchies are restricted. Unknown dimensions
			// or hierarchies only produce a warning and match no axis hierarchy below.
			restrictedAxisDimensions = subCubeProperties.getRestrictedHierarchies();

			Map<String, Set<String>> allAxisDimensions = getHierarchiesByDimension(hierarchies);
			for (Map.Entry<String, Set<String>> dim : restrictedAxisDimensions.entrySet()) {
				String d = dim.getKey();
				if (!allAxisDimensions.keySet().contains(d)) {
					LOGGER.warning("Dimension " + d + " is unknown ");
					continue;
				}
				Set<String> allHiers = allAxisDimensions.get(d);
				for (String subcubeHier : dim.getValue()) {
					if (!allHiers.contains(subcubeHier)) {
						LOGGER.warning("Hierarchy " + subcubeHier + " is unknown ");
					}
				}
			}
		} else {
			// Without access granted, every hierarchy except the first is treated as restricted,
			// and its allowed members come from retrieveMembers.
			restrictedAxisDimensions = getHierarchiesByDimension(hierarchies);
		}

		// An empty restriction map is handled like having no sub cube.
		if (restrictedAxisDimensions == null || restrictedAxisDimensions.isEmpty()) {
			// special case: the cube is NOT restricted at all
			rootNodes = null;
		} else {
			// The cube IS restricted

			// Find all Hierarchies to be filtered using the sub cube
			rootNodes = new SubCubeFilterNode[hierarchies.size() - 1];
			int i = 0;

			// Count the number of 'filtered' hierarchies
			int nbOfFilteredHierarchies = 0;
			// Index 0 is skipped because the first hierarchy never gets a root node, so hierarchy
			// j maps to rootNodes[j - 1].
			for (int j = 1; j < hierarchies.size(); j++) {

				IAxisHierarchy hierarchy = (IAxisHierarchy) hierarchies.get(j);
				String hierarchyName = hierarchy.getName();
				String dimensionName = hierarchy.getHierarchyInfo().getDimensionInfo().getName();

				i = j - 1;

				// A hierarchy is filtered only if its dimension lists it and its first level is
				// not an analysis level. All other slots stay null.
				if (restrictedAxisDimensions.containsKey(dimensionName) &&
						restrictedAxisDimensions.get(dimensionName).contains(hierarchyName) &&
						!((ILevel) hierarchy.getLevels().get(0)).getLevelInfo().getClassificationType().isAnalysis()) {
					nbOfFilteredHierarchies++;

					// Init a new root node for the current hierarchy i (which is
					// not on a dimension from the static keepOnly filter),
					// declaring its hierarchy index and its default level
					// coordinate, which is -1 because a filtering hierarchy
					// might have more than one level combination like
					// (store.CONTINENT, store.COUNTRY) for instance
					rootNodes[i] = new SubCubeFilterNode(i, -1, mapping);

					// Retrieve the paths of the current filtering hierarchy
					final Set<List<?>> members = retrieveMembers(hierarchy, subCubeProperties);

					if (members == null || members.isEmpty()) {
						// Signal to the filtering node that it is invalid by forcing the creation of its child list (only to find that there are no paths).
						rootNodes[i].ensureFilters();
					} else {
						// Insert the big set of level combinations (paths) into the filter node tree
						for (List<?> member : members) {
							rootNodes[i].addPath(member);
						}
					}
				}
			}

			final int[] filteredHierarchyIndexes = new int[nbOfFilteredHierarchies];
			int idx = 0;
			for (i = 0; i < rootNodes.length; i++) {
				if (rootNodes[i] != null) {
					filteredHierarchyIndexes[idx++] = i;
				}
			}
		}
	}

	/**
	 * Build the subcube nodes using the factory passed in the argument.
	 * 
	 * @param factory
	 *            Factory for the subcube nodes.
	 * @return nodes Array of subcube nodes (null if no subcube is defined).
	 */
	public <NodeType> NodeType[] createSubCubeNodes(SubCubeFilterNode.SubCubeNodeFactory<NodeType> factory) {
	    
	    SubCubeFilterNode[] rootNodes = this.rootNodes;
	    
		if (rootNodes == null) {
			return null; // No subcube
		}

		ConcurrentMap<SubCubeFilterNode.SubCubeNodeFactory<?>, Object[]> nodesCache = this.subCubeNodesCache;
		
		// Check if the sub cube nodes already exists for this factory

		@SuppressWarnings("unchecked")
        NodeType[] existingNodes = (NodeType[]) nodesCache.get(factory);
		// Arrays are cached per factory, so each factory builds its nodes at most once per helper,
		// apart from concurrent first calls.
		if (existingNodes != null) {
			return existingNodes;
		}

		// Create the nodes using the factory
		@SuppressWarnings("unchecked")
        NodeType[] nodes = (NodeType[]) Array.newInstance(factory.getNodeType(), rootNodes.length);

		int nonNullNodes = 0;
		final int numNodes = rootNodes.length;
		for (int n = 0; n < numNodes; n++) {
			final SubCubeFilterNode rootNode = rootNodes[n];
			if (rootNode != null) {
				// Non-null nodes are packed to the front, so positions in the result no longer
				// match hierarchy indexes. For example, root nodes [null, A, null, B] give [A',
				// B'].
				nodes[nonNullNodes++] = factory.createNode(rootNode);
			}
		}

		nodes = Arrays.copyOf(nodes, nonNullNodes);

		// If another thread stored an array for this factory first, that array is returned and
		// this one is dropped, so every caller gets the same array.
		existingNodes = (NodeType[]) nodesCache.putIfAbsent(factory, nodes);
		return existingNodes != null ? existingNodes : nodes;
	}

	/**
	 * Retrieves the raw list of leaves as Discriminator paths from the given hierarchy.
	 *
	 * @param hierarchy
	 * @param subCubeProperties
	 * @return the list of levels discriminators/leaves
	 */
	protected abstract Set<List<?>> retrieveMembers(IAxisHierarchy hierarchy, ISubCubeProperties subCubeProperties);

	/**
	 * Group the hierarchies from the cube by dimension.
	 *
	 * @param hierarchies
	 *            The hierarchies.
	 * @return Hierarchies grouped by dimension.
	 */
	protected Map<String, Set<String>> getHierarchiesByDimension(List<? extends IHierarchy> hierarchies) {
		Map<String, Set<String>> restrictedAxisDimensions = new HashMap<String, Set<String>>();

		// Index 0 is skipped, matching the constructor, so the first hierarchy never appears in
		// the map.
		for (int i = 1; i < hierarchies.size(); i++) {
			IHierarchy h = hierarchies.get(i);
			String dim = h.getHierarchyInfo().getDimensionInfo().getName();
			Set<String> dimHierarchies = restrictedAxisDimensions.get(dim);
			if (dimHierarchies == null) {
				dimHierarchies = new HashSet<String>();
				restrictedAxisDimensions.put(dim, dimHierarchies);
			}
			dimHierarchies.add(h.getName());
		}

		return restrictedAxisDimensions;
	}





	/**
	 * Sub cube key, used to store subcube nodes arrays into a {@link IQueryCache}.
	 *
	 */
	protected static class SubCubeKey<T> {
		protected final ISubCubeProperties subCubeProperties;
		protected final IHierarchicalMapping mapping;
		protected final SubCubeFilterNode.SubCubeNodeFactory<T> factory;
		protected final long startEpoch;
		protected final long endEpoch;

		/**
		 * Constructor.
		 *
		 * @param subCubeProperties
		 * @param startEpoch
		 * @param endEpoch
		 * @param mapping
		 * @param factory
		 */
		public SubCubeKey(ISubCubeProperties subCubeProperties, long startEpoch, long endEpoch, IHierarchicalMapping mapping, SubCubeFilterNode.SubCubeNodeFactory<T> factory) {
			super();
			this.subCubeProperties = subCubeProperties;
			this.mapping = mapping;
			this.factory = factory;
			this.startEpoch = startEpoch;
			this.endEpoch = endEpoch;
		}

		/**
		 * Tests if the sub cube key 'contains' the startEpoch and endEpoch. <br/>
		 * It means that the sub cube node array could then be used to filter for those startEpoch/endEpoch.
		 *
		 * @param startEpoch
		 * @param endEpoch
		 * @return true if contains, else false.
		 */
		public boolean contains(long startEpoch, long endEpoch) {
			// Is there an inclusion relation ?
			return (startEpoch == -1 || this.startEpoch <= startEpoch) && endEpoch <= this.endEpoch;
		}

		/**
		 * startEpoch is left out of hashCode and equals. Keys that differ only by start epoch
		 * therefore match the same cache entry, and contains decides whether that entry may be
		 * reused.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (endEpoch ^ (endEpoch >>> 32));
			result = prime * result + ((factory == null) ? 0 : factory.hashCode());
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
			@SuppressWarnings("rawtypes")
            SubCubeKey other = (SubCubeKey) obj;
			if (endEpoch != other.endEpoch)
				return false;
			if (factory == null) {
				if (other.factory != null)
					return false;
			} else if (!factory.equals(other.factory))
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

	/**
	 * Used to store subcube nodes arrays into a {@link IQueryCache}
	 *
	 */
	protected static class SubCubeEntry<T> {
		protected final SubCubeKey<T> key;
		protected final T[] nodes;

		public SubCubeEntry(SubCubeKey<T> key, T[] nodes) {
			super();
			this.key = key;
			this.nodes = nodes;
		}
	}

	/**
	 * Build the sub cube nodes from the query context.
	 *
	 * @param context
	 *            The context
	 * @param mapping
	 *            The mapping
	 * @param hierarchies
	 *            The hierarchies
	 * @param factory
	 *            The subcube nodes factory
	 * @param startEpoch
	 *            The start epoch
	 * @param endEpoch
	 *            The end epoch
	 * @param continuous
	 *            Tells if the sub cube is continuous
	 * @return The subcube nodes (null if no subcube is defined)
	 */
	public static <T> T[] buildSubCubeNodes(
			IContext context,
			IHierarchicalMapping mapping,
			List<? extends IHierarchy> hierarchies,
			SubCubeFilterNode.SubCubeNodeFactory<T> factory,
			long startEpoch,
			long endEpoch,
			boolean continuous) {
		// Without a context the helper is built with null properties, and that always yields null,
		// meaning no sub cube.
		if (context == null) {
			ASubCubeHelper helper = (continuous) ?
					new ContinuousSubCubeHelper(null, hierarchies, mapping) :
					new SubCubeHelper(null, hierarchies, mapping);
					return helper.createSubCubeNodes(factory);
		}

		// A mapping is required only when a context is given.
		if (mapping == null) {
			throw new NullPointerException("Missing mapping " + IHierarchicalMapping.class.getName());
		}

		final ISubCubeProperties subCubeProperties = context.get(ISubCubeProperties.class);
		final IQueryCache queryCache = context.get(IQueryCache.class);
		// A key is built only when the context carries a query cache. Without one, the nodes are
		// rebuilt on every call.
		final SubCubeKey<T> subCubeKey = (queryCache != null) ?
				new SubCubeKey<T>(subCubeProperties, startEpoch, endEpoch, mapping, factory) :
					null;

				// Retrieve from cache
				if (queryCache != null) {
					@SuppressWarnings("unchecked")
                    SubCubeEntry<T> entry = (SubCubeEntry<T>) queryCache.get(subCubeKey);
					// A hit requires the cached range to cover the request. A start of -1 accepts
					// any cached start; otherwise the cached start must be <= start, and end must
					// be <= the cached end. For example, cached (5, 10) serves (7, 10) but not (3,
					// 10).
					if (entry != null && entry.key.contains(startEpoch, endEpoch)) {
						return entry.nodes;
					}
				}

				final ASubCubeHelper subCubeHelper =
					(continuous) ?
							new ContinuousSubCubeHelper(subCubeProperties, hierarchies, mapping) :
								new SubCubeHelper(subCubeProperties, hierarchies, mapping);

							final T[] nodes = subCubeHelper.createSubCubeNodes(factory);

							// Insert into cache
							if (queryCache != null) {
								// A null result is cached as well, so an unrestricted query
								// returns null from the cache next time without building a helper.
								queryCache.put(subCubeKey, new SubCubeEntry<T>(subCubeKey, nodes));
							}

							return nodes;
	}

}
