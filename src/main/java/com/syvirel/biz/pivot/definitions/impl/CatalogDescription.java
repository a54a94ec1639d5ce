package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.ICatalogDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.biz.pivot.impl.jaxb.ActivePivotIdsAdapter;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Default implementation of {@link ICatalogDescription}: a catalog and the ids of its cubes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "catalog")
public class CatalogDescription implements ICatalogDescription {
	private static final long serialVersionUID = -2934219640263557893L;

	/** The id of the catalog. */
	@XmlAttribute(name = "id", required = true)
	protected String id;

	/** The ids of its cubes. */
	@XmlElement(name = "activePivotId")
	@XmlJavaTypeAdapter(ActivePivotIdsAdapter.class)
	protected List<String> activePivotIds = new ArrayList<String>();

	/** Builds an empty description. */
	public CatalogDescription() {
	}

	/**
	 * Builds the description of a catalog.
	 *
	 * @param id the id of the catalog
	 * @param activePivotIds the ids of its cubes
	 */
	public CatalogDescription(String id, List<String> activePivotIds) {
		this.id = id;
		setActivePivotIds(activePivotIds);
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
	public List<String> getActivePivotIds() {
		// This returns the live list, so changes made through it change the description.
		return activePivotIds;
	}

	@Override
	public void setActivePivotIds(List<String> pivotIdList) {
		// The list is copied, so later changes to the caller's list do not show here. A null list
		// gives an empty one, so the field is never null.
		this.activePivotIds = pivotIdList == null ? new ArrayList<String>() : new ArrayList<String>(pivotIdList);
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// An empty id is rejected as well as a null one. The cube ids are not checked.
		if (null == id || id.isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> A catalog must have an id.");
		}
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		return Collections.emptyList();
	}

	@Override
	public CatalogDescription clone() {
		// The constructor copies the list again, so the clone and this description never share it.
		return new CatalogDescription(id, activePivotIds);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + ", activePivotIds=" + activePivotIds + "]";
	}
}
