package com.selsaren.store.selection;

import java.util.List;

/**
 * Fields read from a base store (and the stores it references).
 *
 */
public interface ISelection {

	/** @return the name of the base store */
	String getBaseStore();

	/** @return the selected fields */
	List<ISelectionField> getFields();

}
