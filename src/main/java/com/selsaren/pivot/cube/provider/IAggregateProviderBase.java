package com.selsaren.pivot.cube.provider;

import com.selsaren.multiversion.ITransactionalBase;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.List;

/**
 * AggregateProvider "core state" that remains relatively stable over time. As such, this state is
 * more static than the list of versions and should be updated less regularly.
 */
public interface IAggregateProviderBase extends ITransactionalBase, IExtendedPluginValue {

	/** Name of the initial epoch property. */
	public static final String INITIAL_EPOCH_PROPERTY = "initialEpoch";

	/**
	 * The context is part of the base's stable state and is shared by every version built on this
	 * base.
	 */
	void setContext(IActivePivotContext context);

	/**
	 * Returns the value last passed to setContext.
	 */
	IActivePivotContext getContext();

	/**
	 * @return This aggregate provider's {@link IHierarchicalMapping}
	 */
	IHierarchicalMapping getHierarchicalMapping();

	/**
	 * Maximum number of chunks a hierarchical version may refer to before ranges are inflated into
	 * flat ids; see setRangeSharingLimit on the global version.
	 */
	int getRangeSharingLimit();

	/**
	 * @return a list of the latest hierarchies versions.
	 */
	List<? extends IHierarchyVersion> getLatestHierarchies();
}
