package com.syvirel.biz.pivot.definitions;

import java.util.Collection;
import java.util.Map;

/**
 * Definition of a {@link IPartialEpochProvider}.
 */
public interface IPartialProviderDefinition extends IAggregateProviderDefinition {

	/**
	 * @return The scope of the partial epoch provider (which measures, which members, ...)
	 */
	Map<String, Map<String, String>> getScope();

	/**
	 * @return The set of measure names to include in the partial epoch provider.
	 */
	Collection<String> getMeasures();

	/**
	 * @return Whether to swap (includes the specified hierarchies) or not (excludes the specified hierarchies) 
	 */
	boolean getSwap();

	/**
	 * @return Whether to include non-native hierarchies, the version hierarchy (except for the base version), and/or the base version
	 */
	boolean getIncludeHierarchies();

	/**
	 * @return Whether to include the version measures 
	 */
	boolean getIncludeMeasures();
}
