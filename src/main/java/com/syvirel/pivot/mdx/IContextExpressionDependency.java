package com.syvirel.pivot.mdx;

/**
 * What an expression depends on and produces, in terms of hierarchies.
 */
public interface IContextExpressionDependency {

	/**
	 * @return the ordinals of the hierarchies of the tuples the expression produces, in ascending
	 *         order
	 */
	int[] getProducedHierarchies();

	/**
	 * @return the ordinals of the hierarchies whose current member the expression reads, in
	 *         ascending order
	 */
	int[] getContextDependencies();

}
