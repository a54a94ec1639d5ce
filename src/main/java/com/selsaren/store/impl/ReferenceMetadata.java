package com.selsaren.store.impl;

import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.ref.IReferenceMetadata;

/**
 * Metadata of a reference between two stores.
 *
 */
public class ReferenceMetadata implements IReferenceMetadata {

	protected final String name;
	protected final StoreMetadata owner;
	protected final StoreMetadata target;
	/**
	 * ownerFields[i] of an owner record is matched with targetFields[i] of a target record, so
	 * both arrays need the same length.
	 */
	protected final int[] ownerFields;
	protected final int[] targetFields;

	public ReferenceMetadata(String name, StoreMetadata owner, StoreMetadata target, int[] ownerFields, int[] targetFields) {
		this.name = name;
		this.owner = owner;
		this.target = target;
		this.ownerFields = ownerFields;
		this.targetFields = targetFields;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IStoreMetadata getOwnerStoreMetadata() {
		return owner;
	}

	@Override
	public IStoreMetadata getTargetStoreMetadata() {
		return target;
	}

	@Override
	public int[] getOwnerFields() {
		// The getters return clones so callers cannot change the arrays; the classes of this
		// package read the fields directly.
		return ownerFields.clone();
	}

	@Override
	public int[] getTargetFields() {
		return targetFields.clone();
	}

	@Override
	public String toString() {
		return "Reference " + name + " " + owner.getName() + " -> " + target.getName();
	}

}
