package com.selsaren.desc;

import java.util.List;

/**
 * Description of a reference from the records of an owner store to the records of a target
 * store: an owner record refers to the target record whose target fields hold the values of its
 * owner fields.
 *
 */
public interface IReferenceDescription {

	/** @return the name of the reference */
	String getName();

	/** @return the owner store */
	String getOwnerStore();

	/** @return the target store */
	String getTargetStore();

	/** @return the fields of the owner store, in the order of the mapping */
	List<String> getOwnerFields();

	/** @return the fields of the target store, in the order of the mapping */
	List<String> getTargetFields();

}
