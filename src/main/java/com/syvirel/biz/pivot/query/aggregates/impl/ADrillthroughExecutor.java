/*
 * Base drillthrough executor that keeps its session and properties and builds a location
 * interpreter once, in the constructor, from the session's pivot, its field information and the
 * properties. Subclasses can swap the interpreter by overriding createLocationInterpreter.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.store.IFilteredFieldInformation;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.query.ILocationInterpreter;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;
import com.syvirel.biz.pivot.query.impl.DefaultLocationInterpreter;

import java.util.Properties;

public abstract class ADrillthroughExecutor<S extends IActivePivotSession> implements IDrillthroughExecutor {
	private static final long serialVersionUID = 1L;

	/**
	 * Not final; the interpreter is built from the value passed to the constructor, so reassigning
	 * this field later does not change it.
	 */
	protected Properties properties;
	protected final S session;
	protected final ILocationInterpreter locationInterpreter;

	public ADrillthroughExecutor(S session, Properties properties) {
		this.session = session;
		this.properties = properties;
		// Runs inside this constructor, before any subclass constructor body, so an override can
		// rely only on its arguments and the fields assigned above.
		this.locationInterpreter = createLocationInterpreter(session.getActivePivot(), session.getFieldInformations(),
				properties);
	}

	protected ILocationInterpreter createLocationInterpreter(IActivePivotVersion pivot,
			IFilteredFieldInformation fieldInformations,
			Properties properties) {
		return new DefaultLocationInterpreter(pivot, fieldInformations, properties);
	}

	@Override
	public ILocationInterpreter getLocationInterpreter() {
		return locationInterpreter;
	}
}
