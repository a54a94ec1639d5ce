package com.selsaren.store.service.impl;

import com.selsaren.service.store.IStoreSecurity;

import java.util.List;

/**
 * Implementation of {@link IStoreSecurity}
 *
 */
public class StoreSecurity implements IStoreSecurity {

	/** List of the not editable fields */
	protected final List<String> notEditableFields;
	/** Flag indicating if the store is editable */
	protected final boolean isEditable;
	/** Flag indicating if new records can be added */
	protected final boolean isAddingRowsAllowed;

	/**
	 * Constructor
	 * 
	 * @param notEditableFields not editables fields
	 * @param isEditable is store editable
	 * @param isAddingRowsAllowed flag telling if new Records can be added to the store
	 */
	public StoreSecurity(List<String> notEditableFields, boolean isEditable, boolean isAddingRowsAllowed) {
		// The list is stored by reference, so later changes made by the caller are visible through
		// getNotEditableFields.
		this.notEditableFields = notEditableFields;
		this.isEditable = isEditable;
		// This flag is kept separately from isEditable, so adding rows can be allowed or forbidden
		// independently of editing existing ones.
		this.isAddingRowsAllowed = isAddingRowsAllowed;
	}

	@Override
	public List<String> getNotEditableFields() {
		return notEditableFields;
	}

	@Override
	public boolean isEditable() {
		return isEditable;
	}

	@Override
	public boolean isAddingNewRecordsAllowed() {
		return isAddingRowsAllowed;
	}

}
