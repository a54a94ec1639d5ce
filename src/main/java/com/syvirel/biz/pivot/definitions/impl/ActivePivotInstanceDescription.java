package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IDataClusterDefinition;
import com.syvirel.biz.pivot.definitions.IFilterDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.biz.pivot.impl.jaxb.ActivePivotDescriptionAdapter;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Default implementation of {@link IActivePivotInstanceDescription}: a cube of a schema, its id
 * and its description.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "activePivotInstance")
public class ActivePivotInstanceDescription implements IActivePivotInstanceDescription {
	private static final long serialVersionUID = 7712981452870186375L;

	/** The id of the cube. */
	@XmlAttribute(name = "id", required = true)
	protected String id;

	/** The filter of the records the cube sees. */
	@XmlTransient
	protected IFilterDescription filterDescription;

	/** The description of the cube. */
	@XmlElement(name = "activePivotDescription")
	@XmlJavaTypeAdapter(ActivePivotDescriptionAdapter.class)
	protected IActivePivotDescription activePivotDescription;

	/** The clusters the cube joins. */
	@XmlTransient
	protected List<IDataClusterDefinition> clusterDefinitions;

	/** Builds an empty description. */
	public ActivePivotInstanceDescription() {
	}

	/**
	 * Builds the description of a cube.
	 *
	 * @param id the id of the cube
	 * @param activePivotDescription the description of the cube
	 */
	public ActivePivotInstanceDescription(String id, IActivePivotDescription activePivotDescription) {
		// Both values are stored as given; nothing is checked until validate.
		this.id = id;
		this.activePivotDescription = activePivotDescription;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public IFilterDescription getFilterDescription() {
		// The filter is XmlTransient: it is neither written to nor read from XML and must be set
		// in code.
		return filterDescription;
	}

	@Override
	public void setFilterDescription(IFilterDescription filterDescription) {
		this.filterDescription = filterDescription;
	}

	@Override
	public IActivePivotDescription getActivePivotDescription() {
		return activePivotDescription;
	}

	@Override
	public void setActivePivotDescription(IActivePivotDescription activePivotDescription) {
		this.activePivotDescription = activePivotDescription;
	}

	@Override
	public List<IDataClusterDefinition> getClusterDefinitions() {
		// The cluster list is XmlTransient and may be null, since no default list is built.
		return clusterDefinitions;
	}

	@Override
	public void setClusterDefinitions(List<IDataClusterDefinition> clusterDefinitions) {
		this.clusterDefinitions = clusterDefinitions;
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// An empty id is rejected the same way as a missing one.
		if (null == id || id.isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> A cube must have an id.");
		}
		// The description is required here, even though ActivePivotDescription.validate tolerates
		// absent parts.
		if (null == activePivotDescription) {
			throw new QuartetRuntimeException(getClass().getName() + " --> The cube " + id + " has no description.");
		}
		activePivotDescription.validate(arguments);
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		// The empty list returned when there is no description is immutable. Callers must copy it
		// before adding to it.
		return null == activePivotDescription ? Collections.<IUnresolvedImport>emptyList() : activePivotDescription.getUnresolvedImports();
	}

	@Override
	public ActivePivotInstanceDescription clone() {
		try {
			// The id string is shared as is; the description and the filter are cloned below.
			final ActivePivotInstanceDescription clone = (ActivePivotInstanceDescription) super.clone();
			if (null != activePivotDescription) {
				clone.activePivotDescription = activePivotDescription.clone();
			}
			if (null != filterDescription) {
				clone.filterDescription = filterDescription.clone();
			}
			if (null != clusterDefinitions) {
				// The list is new, but it holds the same cluster definitions as the original.
				clone.clusterDefinitions = new ArrayList<IDataClusterDefinition>(clusterDefinitions);
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + ", activePivotDescription=" + activePivotDescription + "]";
	}
}
