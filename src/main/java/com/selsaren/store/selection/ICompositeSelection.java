package com.selsaren.store.selection;

import java.util.List;

/**
 * Several selections, identified by their position.
 *
 */
public interface ICompositeSelection {

	/** @return the selections */
	List<ISelection> getSelections();

}
