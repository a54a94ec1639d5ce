package com.syvirel.biz.pivot;

import com.selsaren.store.IFilteredFieldInformation;
import com.syvirel.biz.pivot.cube.ICubeVersion;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;

/**
 * Class storing transient information during queries.
 *
 */
public interface IActivePivotSession {

	/**
	 * Returns the store fields representing the measures or the queryable levels of the Cube, their
	 * associated types and their associated dictionaries.
	 *
	 * @return The store field information.
	 */
	IFilteredFieldInformation getFieldInformations();

	/**
	 * Returns the {@link IActivePivotVersion} on which the {@link IActivePivotSession} session is
	 * active.
	 *
	 * @return An {@link IActivePivotVersion} reference.
	 */
	public IActivePivotVersion getActivePivot();

	/**
	 * Returns the {@link IMultiVersionActivePivot} for which session is being executed.
	 *
	 * @return A {@link IMultiVersionActivePivot} reference.
	 */
	IMultiVersionActivePivot getMultiVersionActivePivot();

	/**
	 * Returns the {@link ICubeVersion} on which the {@link IActivePivotSession} session is active.
	 *
	 * @return An {@link ICubeVersion} reference.
	 */
	public ICubeVersion getCube();

	/**
	 * Returns the {@link IDrillthroughExecutor} on which the {@link IActivePivotSession} session is
	 * active.
	 *
	 * @return An {@link IDrillthroughExecutor} reference.
	 */
	public IDrillthroughExecutor getDrillthroughExecutor();

}
