package com.selsaren.store.selection;

/**
 * A selection listener that can be cleared instead of being updated.
 *
 */
public interface IClearableSelectionListener extends ISelectionListener {

	/** Called when the listener must forget what it received */
	void cleared();

	/** @return true when the listener can be cleared */
	boolean isClearable();

}
