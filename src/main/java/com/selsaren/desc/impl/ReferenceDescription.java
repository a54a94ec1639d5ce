package com.selsaren.desc.impl;

import com.selsaren.desc.IReferenceDescription;

import java.util.List;

/**
 * Plain description of a reference between two stores.
 *
 */
public class ReferenceDescription implements IReferenceDescription {

	protected final String name;
	protected final String ownerStore;
	protected final String targetStore;
	protected final List<String> ownerFields;
	protected final List<String> targetFields;

	public ReferenceDescription(String name, String ownerStore, String targetStore, List<String> ownerFields, List<String> targetFields) {
		// Owner field i is joined to target field i, so both lists must have the same size and
		// hold at least one pair.
		if (ownerFields.size() != targetFields.size() || ownerFields.isEmpty()) {
			throw new IllegalArgumentException("Reference " + name + " must map as many owner fields as target fields");
		}
		this.name = name;
		this.ownerStore = ownerStore;
		this.targetStore = targetStore;
		// The lists are kept as given, not copied. Later changes made by the caller show through
		// the getters.
		this.ownerFields = ownerFields;
		this.targetFields = targetFields;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getOwnerStore() {
		return ownerStore;
	}

	@Override
	public String getTargetStore() {
		return targetStore;
	}

	@Override
	public List<String> getOwnerFields() {
		return ownerFields;
	}

	@Override
	public List<String> getTargetFields() {
		return targetFields;
	}

}
