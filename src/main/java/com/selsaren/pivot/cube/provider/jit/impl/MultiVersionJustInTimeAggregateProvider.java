package com.selsaren.pivot.cube.provider.jit.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.impl.AMultiVersionAggregateProvider;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.IPartitionAware;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * "Multi-version" Just-In-Time aggregate provider: it stores no aggregate, each version computes
 * them from the facts of the datastore when they are retrieved.
 * <p>
 * As a partition of a partitioned provider, it reads the partition of the datastore it is
 * given ({@link #setPartitionId(int)}).
 */
public class MultiVersionJustInTimeAggregateProvider extends AMultiVersionAggregateProvider<
		JustInTimeAggregateProviderBase,
		JustInTimeAggregateProviderVersion,
		JustInTimeAggregateProviderTransaction>
		implements IMultiVersionAggregateProvider, IPartitionAware {

	private static final long serialVersionUID = 1L;

	/** Plugin type */
	public static final String PLUGIN_TYPE = JustInTimeAggregateProviderBase.PLUGIN_TYPE;

	/**
	 * Constructor.
	 *
	 * @param mapping the hierarchical mapping
	 * @param mvHierarchies the hierarchies
	 * @param measures the names of the aggregated measures
	 * @param properties the properties of the provider
	 * @param datastoreSession the datastore the facts are read from
	 */
	public MultiVersionJustInTimeAggregateProvider(
			IHierarchicalMapping mapping,
			List<? extends IMultiVersionHierarchy> mvHierarchies,
			Collection<String> measures,
			Properties properties,
			IFilteredDatastoreSelectionSession datastoreSession) {
		// Builds the base here and passes it on, so the first version starts at
		// Epoch.INITIAL_EPOCH.
		this(new JustInTimeAggregateProviderBase(mapping, mvHierarchies, measures, properties, datastoreSession));
	}

	/**
	 * Constructor.
	 *
	 * @param mapping the hierarchical mapping
	 * @param mvHierarchies the hierarchies
	 * @param measures the names of the aggregated measures
	 * @param properties the properties of the provider
	 * @param datastoreSession the datastore the facts are read from
	 * @param initialEpoch the epoch of the first version
	 */
	public MultiVersionJustInTimeAggregateProvider(
			IHierarchicalMapping mapping,
			List<? extends IMultiVersionHierarchy> mvHierarchies,
			Collection<String> measures,
			Properties properties,
			IFilteredDatastoreSelectionSession datastoreSession,
			IEpoch initialEpoch) {
		this(new JustInTimeAggregateProviderBase(mapping, mvHierarchies, measures, properties, datastoreSession), initialEpoch);
	}

	/**
	 * Constructor.
	 *
	 * @param base the base of the provider
	 */
	public MultiVersionJustInTimeAggregateProvider(JustInTimeAggregateProviderBase base) {
		// With no epoch given, the first version starts at Epoch.INITIAL_EPOCH.
		this(base, Epoch.INITIAL_EPOCH);
	}

	/**
	 * Constructor.
	 *
	 * @param base the base of the provider
	 * @param initialEpoch the epoch of the first version
	 */
	public MultiVersionJustInTimeAggregateProvider(JustInTimeAggregateProviderBase base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	@Override
	protected JustInTimeAggregateProviderTransaction createNewTransaction() {
		// Every transaction and version built here holds the one base of this provider. Settings
		// held by that base, such as the partition id, are therefore shared by all of them.
		return new JustInTimeAggregateProviderTransaction(this.base);
	}

	@Override
	protected JustInTimeAggregateProviderVersion createVersion(IEpoch epoch, JustInTimeAggregateProviderTransaction transaction) {
		// The transaction is not passed on. Nothing is stored, so a version is built from its
		// epoch and the base alone.
		return new JustInTimeAggregateProviderVersion(epoch, this.base);
	}

	@Override
	public void setPartitionId(int partitionId) {
		// The partition id is held by the base, not by this object, so getPartitionId and toString
		// read it back from there.
		base.setPartitionId(partitionId);
	}

	/**
	 * @return the partition of the datastore the provider reads
	 */
	public int getPartitionId() {
		return base.getPartitionId();
	}

	/**
	 * @return the base of the provider
	 */
	public JustInTimeAggregateProviderBase getBase() {
		return base;
	}

	/**
	 * Nothing is stored, so there is nothing to compress.
	 */
	@Override
	public void compress(boolean destroyOnly) {
		// No aggregate store
	}

	@Override
	public String toString() {
		// Only the partition is shown, read from the base.
		return getClass().getSimpleName() + " [partition=" + base.getPartitionId() + "]";
	}

}
