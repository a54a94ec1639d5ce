package com.syvirel.biz.pivot.security.impl;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.SubCubeProperties;
import com.syvirel.biz.pivot.security.IContextValueManager;
import com.syvirel.biz.pivot.security.IContextValuePropagator;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.security.ISecurityDetails;

/**
 * Default implementation of a class that can propagate context values to all existing {@link IMultiVersionActivePivot}s. This is useful to apply security
 * to all existing cubes in a single operation, rather than having to define context values when creating new cubes. Useful to quickly hide the content of
 * all cubes when the user logs out, or to quickly show data in all cubes (for example, after a specific authentication), or automatically apply a given
 * security policy after changing the content of the cubes.
 *
 */
public class ContextValuePropagator implements IContextValuePropagator {

	/** Reference to the {@link IActivePivotManager} of the underlying application */
	protected IActivePivotManager activePivotManager;

	/** Reference to the {@link IContextValueManager} getting connected to the current user */
	protected IContextValueManager contextValueManager;

	/**
	 * Public constructor.
	 * @param activePivotManager the Manager that manages the pivots.
	 * @param contextValueManager the context value manager used to detect contexts in sessions.
	 */
	public ContextValuePropagator(IActivePivotManager activePivotManager, IContextValueManager contextValueManager) {
		this.activePivotManager = activePivotManager;
		this.contextValueManager = contextValueManager;
	}

	/** {@inheritDoc} */
	@Override
	public void setUserContext() {
		// The checks run before any cube is touched, so a failure leaves every cube context
		// unchanged.
		if (activePivotManager == null) {
			throw new QuartetRuntimeException("Could not propagate security contexts, the manager is not set.");
		}

		if (contextValueManager == null) {
			throw new QuartetRuntimeException("Could not propagate security contexts, the context-value manager is not set.");
		}

		// Null details mean no user can be resolved, so propagation is refused rather than
		// applying an empty context.
		final ISecurityDetails securityDetails = contextValueManager.snapshotSecurityDetails();
		if (securityDetails == null) {
			throw new QuartetRuntimeException("The context value manager could not authenticate the current user: null security details");
		}

		try {
			// propagate the context
			for (final IMultiVersionActivePivot pivot : activePivotManager.getActivePivots().values()) {
				pivot.getContext().setAll(contextValueManager.getContextValues(pivot.getId()));
			}
		} catch (SecurityException e) {
			throw new QuartetRuntimeException("Exception when propagating the context values", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void clearUserContext() {
		// Unlike the other operations, a missing manager makes this a no-op so clearing on logout
		// never throws.
		if (activePivotManager != null) {
			for (final IMultiVersionActivePivot pivot : activePivotManager.getActivePivots().values()) {
				pivot.getContext().clear();
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void forbidAccessToAllCubes() {
		if (activePivotManager == null) {
			throw new QuartetRuntimeException("Could not propagate security contexts, the manager is not set.");
		}
		// One shared properties instance built with false is set on every cube.
		final SubCubeProperties properties = new SubCubeProperties(false);
		try {
			// propagate the context
			for (final IMultiVersionActivePivot pivot : activePivotManager.getActivePivots().values()) {
				pivot.getContext().set(ISubCubeProperties.class, properties);
			}
		} catch (SecurityException e) {
			throw new QuartetRuntimeException("Exception when propagating the context values", e);
		}
	}

}
