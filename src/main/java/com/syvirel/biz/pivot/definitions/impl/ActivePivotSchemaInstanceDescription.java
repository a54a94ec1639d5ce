package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.biz.pivot.impl.jaxb.ActivePivotSchemaDescriptionAdapter;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Default implementation of {@link IActivePivotSchemaInstanceDescription}: a schema of a manager,
 * its id and its description.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "activePivotSchemaInstance")
public class ActivePivotSchemaInstanceDescription implements IActivePivotSchemaInstanceDescription {
	private static final long serialVersionUID = 4110990419325213826L;

	/** The id of the schema. */
	@XmlAttribute(name = "id", required = true)
	protected String id;

	/** The description of the schema. */
	@XmlElement(name = "activePivotSchemaDescription")
	@XmlJavaTypeAdapter(ActivePivotSchemaDescriptionAdapter.class)
	protected IActivePivotSchemaDescription activePivotSchemaDescription;

	/** Builds an empty description. */
	public ActivePivotSchemaInstanceDescription() {
	}

	/**
	 * Builds the description of a schema.
	 *
	 * @param id the id of the schema
	 * @param activePivotSchemaDescription the description of the schema
	 */
	public ActivePivotSchemaInstanceDescription(String id, IActivePivotSchemaDescription activePivotSchemaDescription) {
		this.id = id;
		this.activePivotSchemaDescription = activePivotSchemaDescription;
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
	public IActivePivotSchemaDescription getActivePivotSchemaDescription() {
		return activePivotSchemaDescription;
	}

	@Override
	public void setActivePivotSchemaDescription(IActivePivotSchemaDescription activePivotSchemaDescription) {
		this.activePivotSchemaDescription = activePivotSchemaDescription;
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// The id is checked first so that the message for a missing description can name the
		// schema.
		if (null == id || id.isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> A schema must have an id.");
		}
		if (null == activePivotSchemaDescription) {
			throw new QuartetRuntimeException(getClass().getName() + " --> The schema " + id + " has no description.");
		}
		// This runs only once both checks pass, and the same arguments are passed down to the
		// nested description.
		activePivotSchemaDescription.validate(arguments);
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		// A schema without a description reports no imports rather than null, so callers can
		// always iterate the result.
		return null == activePivotSchemaDescription ? Collections.<IUnresolvedImport>emptyList()
				: activePivotSchemaDescription.getUnresolvedImports();
	}

	@Override
	public ActivePivotSchemaInstanceDescription clone() {
		// This builds through the constructor instead of super.clone(). The id string is shared,
		// the description is deep-cloned, and a null description stays null.
		return new ActivePivotSchemaInstanceDescription(id,
				null == activePivotSchemaDescription ? null : activePivotSchemaDescription.clone());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + ", activePivotSchemaDescription=" + activePivotSchemaDescription + "]";
	}
}
