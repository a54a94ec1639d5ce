package com.selsaren.pivot.cube.provider.multi.impl;

import com.selsaren.pivot.cube.provider.multi.IPartialProvider;
import com.selsaren.pivot.cube.provider.multi.IPartialProviderSelector;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Default and basic implementation of a {@link IPartialProviderSelector}
 */
public class PartialProviderSelector implements IPartialProviderSelector {
	
	/** SerialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * Return the type of the bean.
	 * @return the type
	 */
	public String getType() {
		// Must match the key under which PartialProviderSelectorExtendedPlugin registers this
		// class.
		return "DEFAULT";
	}

	@Override
	public <ProviderType extends IPartialProvider> ProviderType selectProvider(
			Collection<? extends ProviderType> availableProviders, ILocation location,
			Collection<? extends IMeasureMember> measures, ISubCubeProperties subCube) {
		
		// Starting at -1 lets a legal provider with affinity 0 win. Null is returned when no
		// provider is legal or every legal provider reports a negative affinity.
		ProviderType bestStorage = null;
		int bestAffinity = -1;
		
		// With no sub-cube, or no restricted hierarchies, the sub-cube check is skipped entirely.
		final Map<String, Set<String>> restrictedAxisHierarchies = null != subCube ? subCube.getRestrictedHierarchies() : null;
		
		// iterate over all available storages and choose the most suitable one
		for (final ProviderType partialStorage : availableProviders) {
			boolean isLegal = true;
			final Map<String, Map<String, Integer>> partialHierarchies = partialStorage.getPartialHierarchies();
			if (null != restrictedAxisHierarchies && !restrictedAxisHierarchies.isEmpty()) {
				// if we are required to check for sub-cube
				// we check each restricted axis dimension separately
				for (final Map.Entry<String, Set<String>> restrictedAxisDimension : restrictedAxisHierarchies.entrySet()) {
					final String dimension = restrictedAxisDimension.getKey();

					/*
					 * Check if storage contains the current restricted axis
					 * dimension, otherwise skip Then check for hierarchies in
					 * the dimension to see if storage contains the restricted
					 * ones
					 */
					for (final String restrictedAxisHierarchy : restrictedAxisDimension.getValue()) {
						// Every restricted hierarchy must be a partial hierarchy of this provider;
						// one missing hierarchy rejects it.
						final Map<String, Integer> partialHierByDim = partialHierarchies.get(dimension);
						if (null == partialHierByDim || !partialHierByDim.containsKey(restrictedAxisHierarchy)) {
							// current dimension not restricted anywhere 
							// or current hierarchy not found
							// storage cannot be considered
							isLegal = false;
							break;
						}

						// check if restriction depth of current restriction is strictly above level of the
						// storage's hierarchy
						// if so, storage cannot answer queries under the restriction leaves
						final Integer restrDepth = partialHierByDim.get(restrictedAxisHierarchy);
						// For example, a provider keeping the hierarchy down to depth 2 is
						// rejected by a restriction at depth 3. A null depth passes.
						if (null != restrDepth && //
								restrDepth < subCube.getSubCubeTree(dimension, restrictedAxisHierarchy) //
								.getRestrictionDepth()) {
							isLegal = false;
							break;
						}
					}
					if (!isLegal) {
						// break from outer for-loop as well
						break;
					}
				}
				if (!isLegal) {
					// continue on next storage to select, this storage is not suitable for current query
					continue;
				}
			}
			

			// check partial store contains the measures queried
			if (null != partialStorage.getMeasures() && null != measures) {
				for (final IMeasureMember measure : measures) {
					if (null != measure && !partialStorage.getMeasures().containsMeasure(measure.getName())) {
						isLegal = false;
						break;
					}
				}
			}
			if (!isLegal) {
				continue;
			}
			
			final int affinity = partialStorage.getLocationAffinity(location);
			// Strictly greater, so on equal affinity the provider met first is kept.
			if (affinity > bestAffinity) {
				bestStorage = partialStorage;
				bestAffinity = affinity;
			}
		}
		return bestStorage;	
	}
}
