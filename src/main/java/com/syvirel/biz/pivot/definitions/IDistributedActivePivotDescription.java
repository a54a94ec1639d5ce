package com.syvirel.biz.pivot.definitions;

/**
 * A {@link IDistributedActivePivot} description containing limited set of configs.
 *
 */
public interface IDistributedActivePivotDescription extends IActivePivotDescription {

	/**
	 * @return clone of distributed active pivot
	 */
	@Override
	IDistributedActivePivotDescription clone();

	/**
	 * Always null here, so callers must read hierarchies from the distributed pivot and not from
	 * this description.
	 */
	@Override
	default IAxisDimensionsDescription getAxisDimensions() {
		// Not required for distributed pivot desc. DistributedActivePivot#getHierarchicalMapping()
		// should be used to retrieve the hierarchies and levels of a
		// DistributedActivePivot instance
		return null;
	}

	/**
	 * Ignored, so dimensions set on a distributed description are silently dropped.
	 */
	@Override
	default void setAxisDimensions(IAxisDimensionsDescription axisDimensions) {
		// Not required for distributed pivot desc
	}

	/**
	 * Always null, meaning the setting is never given for a distributed description.
	 */
	@Override
	default Boolean isAutoFactlessHierarchies() {
		// Not required for distributed pivot desc
		return null;
	}

	/**
	 * Ignored, so the factless setting has no effect here.
	 */
	@Override
	default void setAutoFactlessHierarchies(Boolean enable) {
		// Not required for distributed pivot desc
	}

	/**
	 * Return {@code null} since it is not relevant for a {@link IDistributedActivePivot}.
	 * 
	 * @return {@code null}
	 */
	@Override
	default IAggregateProviderDefinition getAggregateProvider() {
		// Always null, so code reading this must not assume an aggregate provider exists.
		return null;
	}

	/**
	 * Do nothing since it is not relevant for a {@link IDistributedActivePivot}.
	 */
	@Override
	default void setAggregateProvider(IAggregateProviderDefinition aggregatorStorageDefinition) {
	}

}
