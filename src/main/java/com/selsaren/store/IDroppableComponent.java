package com.selsaren.store;

/**
 * A component that can be dropped, freeing what it holds.
 *
 */
public interface IDroppableComponent {

	/** Drops the component */
	void drop();

}
