/*
 * Builds a multi-version aggregate provider from a provider definition in two stages. It looks up
 * two factories registered under the definition's plugin key, one for the underlying
 * IAggregateProviderBase and one for the IMultiVersionAggregateProvider. The base is created from
 * the mapping, hierarchies, measures, properties and datastore session, and is then wrapped by the
 * multi-version provider together with an initial epoch. The constructor stores every input
 * unchanged, and only build reads them.
 */
package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pivot.cube.provider.IAggregateProviderBase;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Helper class to create aggregate providers.
 */
public class AggregateProviderBuilder {

	protected final IHierarchicalMapping mapping;
	protected final IAggregateProviderDefinition definition;
	protected final Collection<String> measures;

	protected final List<? extends IMultiVersionHierarchy> mvHierarchies;
	protected final IFilteredDatastoreSelectionSession datastoreSession;

	public AggregateProviderBuilder(
			final IHierarchicalMapping mapping,
			final List<? extends IMultiVersionHierarchy> mvHierarchies,
			final IAggregateProviderDefinition definition,
			final Collection<String> measures,
			final IFilteredDatastoreSelectionSession datastoreSession) {
		this.mapping = mapping;
		this.mvHierarchies = mvHierarchies;
		this.definition = definition;
		this.measures = measures;
		this.datastoreSession = datastoreSession;
	}

	/**
	 * Default {@link IEpoch} is {@link Epoch#INITIAL_EPOCH}
	 * @return created aggregate provider
	 */
	public IMultiVersionAggregateProvider build() {
		// Delegates to the epoch overload, so the epoch-less form always starts from
		// Epoch.INITIAL_EPOCH.
		return build(Epoch.INITIAL_EPOCH);
	}

	public IMultiVersionAggregateProvider build(IEpoch initialEpoch) {
		// Both factories are resolved before anything is created, so an unknown plugin key fails
		// fast and no base is built.
		IFactoryValue<IMultiVersionAggregateProvider> factory = Registry.getExtendedPlugin(IMultiVersionAggregateProvider.class).valueOf(definition.getPluginKey());
		if (factory == null) {
			throw new QuartetRuntimeException("activepivot-core", "EXC_DEF_UNKNOWN_AGGREGATE_PROVIDER", definition.getPluginKey());
		}

		// The same plugin key must also be registered for IAggregateProviderBase, because the
		// multi-version factory alone cannot be used without a base.
		IFactoryValue<IAggregateProviderBase> baseFactory = Registry.getExtendedPlugin(IAggregateProviderBase.class).valueOf(definition.getPluginKey());
		if(baseFactory == null) {
			throw new QuartetRuntimeException("activepivot-core", "EXC_DEF_UNKNOWN_AGGREGATE_PROVIDER_BASE", definition.getPluginKey());
		}

		// A fresh Properties receives the definition's entries, so putting the epoch below leaves
		// the definition's own properties untouched; a null property set yields only the epoch
		// entry.
		final Properties props = new Properties();
		if (definition.getProperties() != null) {
			props.putAll(definition.getProperties());
		}

		// The initial epoch is handed to the base through its properties
		props.put("initialEpoch", initialEpoch);

		// The base must exist first because it is the first argument of the multi-version factory,
		// and the same epoch reaches both objects.
		final IAggregateProviderBase base = baseFactory.create(mapping, mvHierarchies, measures, props, datastoreSession);
		return factory.create(base, initialEpoch);
	}

}
