package com.selsaren.store.selection.impl;

import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Several selections.
 *
 */
public class CompositeSelection implements ICompositeSelection {

	protected final List<ISelection> selections;

	/**
	 * @param selections the selections, in order
	 */
	public CompositeSelection(List<? extends ISelection> selections) {
		// Copied, then wrapped: later changes to the caller's list do not reach this selection,
		// and the returned list cannot be modified.
		this.selections = Collections.unmodifiableList(new ArrayList<>(selections));
	}

	@Override
	public List<ISelection> getSelections() {
		return selections;
	}

	/**
	 * @param fields selection fields
	 * @return their names, in order
	 */
	public static List<String> toFieldNames(List<? extends ISelectionField> fields) {
		// Names keep the order of the fields, e.g. [a=x/y, b=z] gives [a, b].
		List<String> names = new ArrayList<>(fields.size());
		for (ISelectionField f : fields) {
			names.add(f.getName());
		}
		return names;
	}

	@Override
	public String toString() {
		return "CompositeSelection" + selections;
	}

}
