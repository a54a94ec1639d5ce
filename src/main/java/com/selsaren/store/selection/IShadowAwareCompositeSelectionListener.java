package com.selsaren.store.selection;

/**
 * A composite selection listener that also receives the transactions of shadow branches when it
 * says so.
 *
 */
public interface IShadowAwareCompositeSelectionListener extends ICompositeSelectionListener {

	/** @return true to receive the transactions of shadow branches too */
	boolean isShadowAware();

}
