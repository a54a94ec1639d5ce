package com.selsaren.pivot.cube.provider.map.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.impl.AMultiVersionGlobalAggregateProvider;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Specialization of {@link AMultiVersionGlobalAggregateProvider} that uses a {@link MapAggregateProviderBase} as its base.
 */
public class MultiVersionMapAggregateProvider extends AMultiVersionGlobalAggregateProvider<MapAggregateProviderBase, MapAggregateProviderVersion>
implements IMonitoredComponent {

	private static final long serialVersionUID = 1L; // Serialization

	/**
	 * Constructor for definition based on {@link IHierarchicalMapping} and mvHierarchies.
	 */
	public MultiVersionMapAggregateProvider(IHierarchicalMapping mapping,
			List<? extends IMultiVersionHierarchy> mvHierarchies,
			IAggregateProviderDefinition definition,
			Collection<String> measures,
			IFilteredDatastoreSelectionSession datastoreSession) {

		// Only the definition's properties are kept.
		this(mapping, mvHierarchies, definition.getProperties(), measures, datastoreSession);
	}

	/**
	 * Constructor based on {@link IHierarchicalMapping} and mvHierarchies only.
	 */
	public MultiVersionMapAggregateProvider(IHierarchicalMapping mapping, List<? extends IMultiVersionHierarchy> mvHierarchies, Properties props, Collection<String> measures, IFilteredDatastoreSelectionSession datastoreSession) {

		// measures is not stored, and getMeasures returns null.
		this(new MapAggregateProviderBase(mapping, mvHierarchies, props, datastoreSession));
	}

	/**
	 * Constructs this class with a particular unversioned underlying.
	 * 
	 * @param base underlying unversioned AggregateProvider
	 */
	public MultiVersionMapAggregateProvider(MapAggregateProviderBase base) {
		super(base);
	}

	/**
	 * Constructs this class with an initial epoch, its base will then correspond to the first version.
	 * 
	 * @param base underlying unversioned AggregateProvider
	 * @param initialEpoch initial epoch of first version
	 */
	public MultiVersionMapAggregateProvider(MapAggregateProviderBase base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	@Override
	protected IGlobalAggregateProviderTransaction createNewTransaction() {
		// The transaction reads the current base and prepares an empty next base shaped like it.
		return new MapAggregateProviderTransaction(base);
	}

	@Override
	protected MapAggregateProviderVersion createVersion(IEpoch epoch, IGlobalAggregateProviderTransaction transaction) {
		// Wraps the base that is current at the time of the call; the transaction argument is not
		// read.
		return new MapAggregateProviderVersion(epoch, base);
	}

	@Override
	protected void afterTransactionPrepareCommit(IGlobalAggregateProviderTransaction transaction, IEpoch epoch) {
		// Publishes the transaction's merged base. The cast requires a transaction from
		// createNewTransaction. nextBase holds data only after that transaction's commit has
		// merged into it.
		base = ((MapAggregateProviderTransaction)transaction).nextBase;
	}

	// IMonitored

	protected static final List<IProperty> availableAttributes = Arrays.asList(
			(IProperty)new Property("PluginType", "type"),
	        (IProperty)new Property("Size of map", "mapSize"));

	public int getMapSize() {
		// Counts entries in the latest base only, not in any older version still being read.
		return base.aggregateIndex.size();
	}

	public List<IProperty> getAvailableAttributes() {
		return availableAttributes;
	}

	public List<IOperationInfo> getAvailableOperations() {
		// Returns null, so callers must handle the absence of operations.
		return null;
	}

	@Override
	public IStatistics getStatistics() {
		// Statistics come from the current base and follow it when a commit replaces it.
		return base.statistics;
	}

	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		// Returns null; there are no monitored children.
		return null;
	}

	@Override
	public void compress(boolean destroyOnly) {

	}

	@Override
	public Collection<String> getMeasures() {
		// Returns null even when measures were passed to a constructor.
		return null;
	}

}
