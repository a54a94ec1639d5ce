package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Default implementation of {@link IActivePivotSchemaDescription}: the selection of the datastore a
 * schema reads and the cubes it feeds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "activePivotSchemaDescription")
@XmlType(name = "activePivotSchemaDescription")
public class ActivePivotSchemaDescription implements IActivePivotSchemaDescription {
	private static final long serialVersionUID = -2046283002557716946L;

	/** The selection of the datastore. */
	@XmlElement(name = "datastoreSelection", type = SelectionDescription.class)
	protected ISelectionDescription datastoreSelection;

	/** The cubes. */
	@XmlElementWrapper(name = "activePivotDescriptions")
	@XmlElement(name = "activePivotInstanceDescription", type = ActivePivotInstanceDescription.class)
	protected List<IActivePivotInstanceDescription> activePivots = new ArrayList<IActivePivotInstanceDescription>();

	/** The distributed cubes. */
	@XmlTransient
	protected List<IDistributedActivePivotInstanceDescription> distributedActivePivots = new ArrayList<IDistributedActivePivotInstanceDescription>();

	/** Builds an empty description. */
	public ActivePivotSchemaDescription() {
	}

	/**
	 * Builds a description.
	 *
	 * @param datastoreSelection the selection of the datastore
	 * @param activePivots the cubes
	 */
	public ActivePivotSchemaDescription(ISelectionDescription datastoreSelection, List<? extends IActivePivotInstanceDescription> activePivots) {
		this.datastoreSelection = datastoreSelection;
		// This goes through the setter, so the list is copied and null becomes an empty list.
		setActivePivotInstanceDescriptions(activePivots);
	}

	@Override
	public ISelectionDescription getDatastoreSelection() {
		return datastoreSelection;
	}

	@Override
	public void setDatastoreSelection(ISelectionDescription datastoreSelection) {
		this.datastoreSelection = datastoreSelection;
	}

	@Override
	public List<? extends IActivePivotInstanceDescription> getActivePivotInstanceDescriptions() {
		// This returns the live list, so changes made through it change this description.
		return activePivots;
	}

	@Override
	public void setActivePivotInstanceDescriptions(List<? extends IActivePivotInstanceDescription> activePivots) {
		this.activePivots = activePivots == null ? new ArrayList<IActivePivotInstanceDescription>()
				: new ArrayList<IActivePivotInstanceDescription>(activePivots);
	}

	@Override
	public List<? extends IDistributedActivePivotInstanceDescription> getDistributedActivePivotInstanceDescriptions() {
		// The distributed list is XmlTransient: it is neither written to nor read from XML and
		// must be set in code.
		return distributedActivePivots;
	}

	@Override
	public void setDistributedActivePivotInstanceDescriptions(List<? extends IDistributedActivePivotInstanceDescription> distributedActivePivotInstanceDescriptions) {
		this.distributedActivePivots = distributedActivePivotInstanceDescriptions == null
				? new ArrayList<IDistributedActivePivotInstanceDescription>()
				: new ArrayList<IDistributedActivePivotInstanceDescription>(distributedActivePivotInstanceDescriptions);
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		if (null != datastoreSelection) {
			datastoreSelection.validate(arguments);
		}
		// One set holds the ids of both plain and distributed cubes. For example, a plain cube "A"
		// and a distributed cube "A" in the same schema fail validation.
		final Set<String> ids = new HashSet<String>();
		for (IActivePivotInstanceDescription pivot : activePivots) {
			pivot.validate(arguments);
			if (!ids.add(pivot.getId())) {
				throw new QuartetRuntimeException(getClass().getName() + " --> Two cubes of the schema have the id " + pivot.getId() + ".");
			}
		}
		// Distributed cubes are checked only after every plain cube has passed, so a plain cube's
		// error is reported first.
		for (IDistributedActivePivotInstanceDescription pivot : distributedActivePivots) {
			pivot.validate(arguments);
			if (!ids.add(pivot.getId())) {
				throw new QuartetRuntimeException(getClass().getName() + " --> Two cubes of the schema have the id " + pivot.getId() + ".");
			}
		}
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		final List<IUnresolvedImport> imports = new ArrayList<IUnresolvedImport>();
		if (null != datastoreSelection) {
			imports.addAll(datastoreSelection.getUnresolvedImports());
		}
		// Only the selection and the plain cubes contribute imports; distributed cubes add none
		// here.
		for (IActivePivotInstanceDescription pivot : activePivots) {
			imports.addAll(pivot.getUnresolvedImports());
		}
		return imports;
	}

	@Override
	public ActivePivotSchemaDescription clone() {
		// The no-argument constructor gives the clone fresh lists, and each cube, plain or
		// distributed, is cloned into them.
		final ActivePivotSchemaDescription clone = new ActivePivotSchemaDescription();
		// The selection is shared between the original and the clone, not cloned.
		clone.datastoreSelection = datastoreSelection;
		for (IActivePivotInstanceDescription pivot : activePivots) {
			clone.activePivots.add(pivot.clone());
		}
		for (IDistributedActivePivotInstanceDescription pivot : distributedActivePivots) {
			clone.distributedActivePivots.add(pivot.clone());
		}
		return clone;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [datastoreSelection=" + datastoreSelection + ", activePivots=" + activePivots
				+ ", distributedActivePivots=" + distributedActivePivots + "]";
	}
}
