package com.syvirel.biz.pivot.definitions.impl;

import com.selsaren.store.selection.ISelectionField;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.definitions.ISelectionFieldsDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.biz.pivot.impl.jaxb.SelectionFieldsAdapter;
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
 * Default implementation of {@link ISelectionDescription}: the base store of the datastore a schema
 * reads and the fields it selects (from the base store or through its references).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "datastoreSelection")
public class SelectionDescription implements ISelectionDescription {
	private static final long serialVersionUID = -5497407566618418163L;

	/** The base store. */
	@XmlAttribute(name = "baseStore", required = true)
	protected String baseStore;

	/** The selected fields. */
	@XmlElement(name = "fields")
	@XmlJavaTypeAdapter(SelectionFieldsAdapter.class)
	protected ISelectionFieldsDescription selectionFields = new SelectionFieldsDescription();

	/** Builds an empty description. */
	public SelectionDescription() {
	}

	/**
	 * Builds a description.
	 *
	 * @param baseStore the base store
	 * @param fields the selected fields
	 */
	public SelectionDescription(String baseStore, List<ISelectionField> fields) {
		this.baseStore = baseStore;
		this.selectionFields = new SelectionFieldsDescription(fields);
	}

	@Override
	public String getBaseStore() {
		return baseStore;
	}

	@Override
	public void setBaseStore(String baseStore) {
		this.baseStore = baseStore;
	}

	@Override
	public ISelectionFieldsDescription getSelectionFields() {
		return selectionFields;
	}

	@Override
	public void setSelectionFields(ISelectionFieldsDescription fields) {
		// A null field set is accepted. getFields, validate, getUnresolvedImports and toString all
		// tolerate it.
		this.selectionFields = fields;
	}

	@Override
	public List<ISelectionField> getFields() {
		// This never returns null. A missing wrapper and missing values both give an immutable
		// empty list. Otherwise it returns the wrapper's own list.
		return null == selectionFields || null == selectionFields.getValues() ? Collections.<ISelectionField>emptyList()
				: selectionFields.getValues();
	}

	@Override
	public void validate(Object... arguments) throws QuartetRuntimeException {
		// The base store is checked first, so a missing store is reported before any field error.
		if (null == baseStore || baseStore.isEmpty()) {
			throw new QuartetRuntimeException(getClass().getName() + " --> The datastore selection must name its base store.");
		}
		// With no field set, field validation is skipped and the description still passes.
		if (null != selectionFields) {
			selectionFields.validate(arguments);
		}
	}

	@Override
	public List<IUnresolvedImport> getUnresolvedImports() {
		// A null field set gives an immutable empty list, never null.
		return null == selectionFields ? Collections.<IUnresolvedImport>emptyList() : selectionFields.getUnresolvedImports();
	}

	@Override
	public String toString() {
		// It goes through getFields so that a null field set prints as [] instead of failing.
		return getClass().getSimpleName() + " [baseStore=" + baseStore + ", fields=" + getFields() + "]";
	}
}
