package com.selsaren.store.selection;

/**
 * A composite selection registered with a scheduler that plans how its transactions are
 * published.
 *
 */
public interface IFavoredCompositeSelection extends ICompositeSelection {

}
