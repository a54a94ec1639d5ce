package com.syvirel.biz.pivot.impl;

import com.selsaren.store.IFilteredFieldInformation;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.cube.ICubeVersion;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;

/**
 * Default implementation of {@link IActivePivotSession}.
 */
@com.syvirel.fwk.QuartetType(intf = IActivePivotSession.class, description = "Session of a cube version")
public class ActivePivotSession implements IActivePivotSession {

	/** The ActivePivot associated with this session */
	protected final ActivePivotVersion pivot;
	/** The MultiVersion ActivePivot associated with this session */
	protected final MultiVersionActivePivot mvPivot;
	/** Information about field accessibility and priority for this session */
	protected final IFilteredFieldInformation fieldInformations;
	/** The cube manager associated with this session */
	protected final ICubeVersion cube;
	/** Drillthrough executor */
	protected IDrillthroughExecutor drillthroughExecutor;
	
	
	/**
	 * Constructor.
	 * 
	 * @param activePivot pivot version associated with this session
	 * @param mvActivePivot multi-version pivot associated with this session
	 * @param fieldInformation information about field accessibility and priority for this session
	 * @param cubeManager cube manager associated with this session
	 */
	public ActivePivotSession(
			ActivePivotVersion activePivot,
			MultiVersionActivePivot mvActivePivot,
			IFilteredFieldInformation fieldInformation,
			ICubeVersion cubeManager) {
		// All references are stored as given, without null checks.
		super();
		this.pivot = activePivot;
		this.mvPivot = mvActivePivot;
		this.fieldInformations = fieldInformation;
		this.cube = cubeManager;
	}

	/**
	 * The drillthrough executor is the only mutable field. It stays null until this setter is
	 * called.
	 */
	public void setDrillthroughExecutor(IDrillthroughExecutor drillthroughExecutor) {
		this.drillthroughExecutor = drillthroughExecutor;
	}
	
	@Override
	public MultiVersionActivePivot getMultiVersionActivePivot() {
		return mvPivot;
	}
	
	@Override
	public ActivePivotVersion getActivePivot() {
		return pivot;
	}

	public ICubeVersion getCube() {
		return cube;
	}

	@Override
	public IFilteredFieldInformation getFieldInformations() {
		return fieldInformations;
	}

	@Override
	public IDrillthroughExecutor getDrillthroughExecutor() {
		return drillthroughExecutor;
	}
	
}
