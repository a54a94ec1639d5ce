package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.io.Serializable;

/**
 * Schema containing a {@link IActivePivotSchemaDescription description of the schema} and a list of {@link IActivePivotInstanceDescription descriptions of ActivePivot}.
 */
public interface IActivePivotSchemaInstanceDescription extends IClone<IActivePivotSchemaInstanceDescription>, Serializable, IDescription {

	/** @return Id */
	String getId();

	/** @param id */
	void setId(String id);

	/** @return the description of the schema */
	IActivePivotSchemaDescription getActivePivotSchemaDescription();

	/** @param activePivotSchemaDescription */
	void setActivePivotSchemaDescription(IActivePivotSchemaDescription activePivotSchemaDescription);
}
