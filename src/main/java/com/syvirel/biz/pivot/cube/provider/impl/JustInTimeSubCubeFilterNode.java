package com.syvirel.biz.pivot.cube.provider.impl;

import com.selsaren.condition.IBaseCondition;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.pivot.cube.provider.jit.impl.JustInTimeConditions;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.QuartetPluginValue;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the conditions of a {@link SubCubeFilterNode} tree for the JIT provider.
 */
public class JustInTimeSubCubeFilterNode {

	/** The node on which to build the filters.  */
	protected final SubCubeFilterNode rootNode;
	
	/**
	 * Constructor of the {@link JustInTimeSubCubeFilterNode}
	 * @param rootNode The initial node in the sub-cube
	 */
	public JustInTimeSubCubeFilterNode(SubCubeFilterNode rootNode) {
		this.rootNode = rootNode;
	}
	
	/**
	 * Creates a condition from the sub-cube starting at the root.
	 * @param fieldExpressionPerCoordinate The expression for each field of the cube
	 * @return The filter for the sub-cube.
	 */
	public IBaseCondition buildCondition(String[] fieldExpressionPerCoordinate) {
		return buildCondition(rootNode, fieldExpressionPerCoordinate);
	}
	
		
	/**
	 * Creates a condition from the given node.
	 * @param node The node to build the condition from.
	 * @param fieldExpressionPerCoordinate The expression for each field of the cube.
	 * @return The filter for the sub-cube rooted at the given node.
	 */
	@SuppressWarnings("unchecked")
	protected IBaseCondition buildCondition(SubCubeFilterNode node, String[] fieldExpressionPerCoordinate) {
		final List<IBaseCondition> conditions;
		
		// No restriction below this node
		if (node.allowedValuesChildren == null) {
			// Null means "no restriction". Parents merge such values into an In/Equal, and
			// buildConditions drops them.
			return null;
		}

		final int numAllowedValues = node.allowedValuesChildren.size();
		
		// An empty set of allowed values accepts nothing. This differs from a null map, which
		// accepts everything.
		if (numAllowedValues == 0) {
			return BaseConditions.False();
		}
		
		// The node's hierarchy and level indices sit one below the mapping's, hence the +1 on both
		// when reading levels and coordinates from the mapping.
		final IHierarchicalMapping mapping = node.mapping;

		// Retrieve the level we are currently at
		final ILevelInfo level = mapping.getLevels(node.hierIdx + 1).get(node.lvlIdx + 1);

		// Depending on the classification type, take some decisions
		switch (level.getClassificationType()) {
		// Populate directly the level
		// or using the child hierarchy
		case STANDARD: {

			// Get the coordinates of this level
			int mappingCoord = mapping.getCoordinate(node.hierIdx + 1, node.lvlIdx + 1);

			// Get the field
			String fieldName = fieldExpressionPerCoordinate[mappingCoord];

			// Collects the keys whose subtree is unrestricted, so they become a single Equal or In
			// instead of one And per key.
			final Set<Object> values = new HashSet<>(numAllowedValues);
			conditions = new ArrayList<IBaseCondition>(numAllowedValues);
			
			for (Map.Entry<Object, SubCubeFilterNode> entry : node.allowedValuesChildren.entrySet()) {
				final IBaseCondition childCond = buildCondition(entry.getValue(), fieldExpressionPerCoordinate);
				if (childCond != null) {
					// A False child is kept without the And, since "field = key AND False" would
					// accept nothing anyway.
					if (JustInTimeConditions.isFalse(childCond)) {
						conditions.add(childCond);
					} else {
						// "field IS value AND childCond"
						conditions.add(BaseConditions.And(
							BaseConditions.Equal(fieldName, entry.getKey()),
							childCond
						));
					}
				} else {
					values.add(entry.getKey());
				}
			}
			
			// Example: keys A and B unrestricted, key C with child condition X gives
			// Or(In(f,{A,B}), And(Equal(f,C), X)).
			final int numUnrestrictedValues = values.size();
			if (numUnrestrictedValues > 0) {
				final IBaseCondition valuesCond;
				if (numUnrestrictedValues == 1) {
					valuesCond = BaseConditions.Equal(fieldName, values.iterator().next());
				} else {
					valuesCond = BaseConditions.In(fieldName, values);
				}
				conditions.add(valuesCond);
			}

			break;
		}

		// Need to populate the children...
		case FACTLESS_ON_ISOLATED_STORE:
		case NO_CLASSIFICATION: {
			
			// No field is read for this level, so the keys themselves add no constraint and only
			// the children's conditions count.
			conditions = new ArrayList<IBaseCondition>(numAllowedValues);
			for (Map.Entry<Object, SubCubeFilterNode> entry : node.allowedValuesChildren.entrySet()) {
				final IBaseCondition childCond = buildCondition(entry.getValue(), fieldExpressionPerCoordinate);
				if (childCond != null) {
					conditions.add(childCond);
				} else {
					// One unrestricted child makes the whole node unrestricted.
					return null;
				}
			}
			
			// Every child is unrestricted, so the whole node is unrestricted.
			if (conditions.isEmpty()) {
				return null;
			}
			break;
		}
		
		case ALL: {
			// Only the child under the "AllMember" key matters at this level. Its condition is
			// returned unchanged.
			final SubCubeFilterNode allMemberNode = node.allowedValuesChildren.get("AllMember");
			
			if (allMemberNode == null) {
				// The All member is not allowed: nothing is accepted
				return BaseConditions.False();
			} else {
				return buildCondition(allMemberNode, fieldExpressionPerCoordinate);
			}
		}
		
		default:
			throw new QuartetRuntimeException("Unexpected level classification: " + level.getClassificationType());
		}
		
		// Produce a condition on the current level
		final int numConditions = conditions.size();
		// Or is built only for two or more conditions, and a single condition is returned as is.
		if (numConditions > 1) {
			return BaseConditions.Or(conditions);
		}
		if (numConditions == 1) {
			return conditions.get(0);
		}
		
		// Not reached from the branches above. STANDARD adds a condition or a value for every
		// entry of a non-empty map, and the other branch returns null when empty.
		throw new IllegalStateException("No conditions were returned");
	}

	
	/**
	 * Creates the list of conditions representing the sub-cube selections.
	 * @return the JIT filtering conditions used to query the sub-cube.
	 */
	public static List<ICondition> createSubCubeConditions(long epoch, IContext context, IHierarchicalMapping mapping, List<? extends IHierarchy> hierarchies, String[] fieldExpressionPerCoordinate, SubCubeFilterNode.SubCubeNodeFactory<JustInTimeSubCubeFilterNode> factory) {
		JustInTimeSubCubeFilterNode[] subCubeNodes = SubCubeHelper.buildSubCubeNodes(context, mapping, hierarchies, factory, epoch, epoch, false);
		return buildConditions(subCubeNodes, fieldExpressionPerCoordinate);
	}
	
	/**
	 * Creates the list of continuous conditions representing the sub-cube selections.
	 * @return the continuous filtering conditions used to query the sub-cube.
	 */
	public static List<ICondition> createContinuousSubCubeConditions(long epoch, IContext context, IHierarchicalMapping mapping, List<? extends IHierarchy> hierarchies, SubCubeFilterNode.SubCubeNodeFactory<JustInTimeSubCubeFilterNode> factory, String[] fieldExpressionPerCoordinate) {
		JustInTimeSubCubeFilterNode[] subCubeNodes = ContinuousSubCubeHelper.buildSubCubeNodes(context, mapping, hierarchies, factory, epoch, epoch, true);
		return buildConditions(subCubeNodes, fieldExpressionPerCoordinate);
	}
	
	/**
	 * Creates the list of conditions representing the sub-cube selections.
	 * @param nodes the sub-cube nodes
	 * @param fieldExpressionPerCoordinate The expression for each field of the cube
	 * @return the JIT filtering conditions given the nodes.
	 */
	protected static List<ICondition> buildConditions(JustInTimeSubCubeFilterNode[] nodes, String[] fieldExpressionPerCoordinate) {
		// A null array yields an empty list, meaning no restriction.
		final int numNodes = nodes == null ? 0 : nodes.length;
		final List<ICondition> conditions = new ArrayList<>(numNodes);
		for (int  i = 0; i < numNodes; ++i) {
			final ICondition nodeCondition = nodes[i].buildCondition(fieldExpressionPerCoordinate);
			// A single False makes the whole selection empty, so the conditions gathered so far
			// are discarded.
			if (JustInTimeConditions.isFalse(nodeCondition)) {
				// One node accepts nothing: the whole selection is empty
				return Collections.singletonList(nodeCondition);
			}
			if (nodeCondition != null) {
				conditions.add(nodeCondition);
			}
			
		}
		return conditions;
	}
	
	/**
	 * Factory for {@link JustInTimeSubCubeFilterNode}.
	 */
	@QuartetPluginValue(intf = SubCubeFilterNode.SubCubeNodeFactory.class)
	public static class JustInTimeNodeFactory extends PluginValue implements SubCubeFilterNode.SubCubeNodeFactory<JustInTimeSubCubeFilterNode> {
		private static final long serialVersionUID = 1L;

		@Override
		public JustInTimeSubCubeFilterNode createNode(SubCubeFilterNode node) {
			return new JustInTimeSubCubeFilterNode(node);
		}

		@Override
		public Class<JustInTimeSubCubeFilterNode> getNodeType() {
			return JustInTimeSubCubeFilterNode.class;
		}
		
		public String description(){
			return "SubCubeNode for the JIT provider";
		}
		
		@Override
		public Object key(){
			// Plugin key under which this factory is registered.
			return "JUST_IN_TIME";
		}
		
	}
}
