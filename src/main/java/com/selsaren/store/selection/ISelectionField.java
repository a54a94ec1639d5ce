package com.selsaren.store.selection;

/**
 * A field of a selection: a name, and the expression that reads it from the base store, a path
 * of references ending with a field (reference/reference/field).
 *
 */
public interface ISelectionField {

	/** @return the name of the field in the selection */
	String getName();

	/** @return the expression of the field */
	String getExpression();

}
