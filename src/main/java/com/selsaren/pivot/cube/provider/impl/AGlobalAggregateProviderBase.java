package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderBase;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.List;
import java.util.Properties;

/**
 * Base class for {@link GlobalAggregateProviderBase}.
 *
 */
public abstract class AGlobalAggregateProviderBase extends AAggregateProviderBase implements IGlobalAggregateProviderBase {
	/**
	 * Fixed serial version, kept because the base class is serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param hierarchicalMapping mapping of the provider
	 * @param hierarchies list of underlying hierarchies
	 * @param properties associated properties
	 */
	public AGlobalAggregateProviderBase(IHierarchicalMapping hierarchicalMapping, List<? extends IMultiVersionHierarchy> hierarchies, Properties properties) {
		// All state is handled by AAggregateProviderBase. This class only adds the global provider
		// interface.
		super(hierarchicalMapping, hierarchies,properties);
	}
}
