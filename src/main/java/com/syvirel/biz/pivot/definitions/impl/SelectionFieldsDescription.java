/*
 * Validates the list of selection fields held in the inherited values field. validate runs the
 * selection library's own field check and then a duplicate-expression check, and reports a failure
 * from either as a QuartetRuntimeException.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.selsaren.store.selection.ISelectionField;
import com.selsaren.store.selection.impl.Selection;
import com.syvirel.biz.pivot.definitions.ISelectionFieldsDescription;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link ISelectionFieldsDescription}.
 */
public class SelectionFieldsDescription extends ADescriptionWithImports<ISelectionField> implements ISelectionFieldsDescription {
	/** serialVersionUID */
	private static final long serialVersionUID = -7041402915239870923L;

	/**
	 * Constructor
	 */
	public SelectionFieldsDescription() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param fields The list of {@link ISelectionField} defined in this description
	 */
	public SelectionFieldsDescription(List<ISelectionField> fields) {
		// The caller's list is stored as given, not copied, so later changes to that list are seen
		// by validate.
		this.values = fields;
	}

	@Override
	public void validate(Object... parameters)
			throws QuartetRuntimeException {
		try {
			// This check runs first, and if it throws, the duplicate check is skipped.
			Selection.checkFields(this.values);
			checkDuplicatedFieldExpression(this.values);
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException is wrapped here; any other exception from the checks
			// propagates unchanged.
			throw new QuartetRuntimeException(getClass().getName() + " --> The datastore selection is invalid.", e);
		}
	}

	/**
	 * Check that no fields have the same expression.
	 * 
	 * @param fields the fields to test.
	 * @throws IllegalArgumentException if two fields have the same expression
	 */
	protected static void checkDuplicatedFieldExpression(List<ISelectionField> fields) throws IllegalArgumentException {
		final Map<String, ISelectionField> encounteredExpressions = new HashMap<String, ISelectionField>(fields.size());
		final Set<ISelectionField> duplicatedExpressionFields = new HashSet<ISelectionField>(fields.size());
		for (ISelectionField f: fields) {
			// put returns the field that held this expression before, so both fields are recorded.
			// With three fields f1, f2 and f3 sharing one expression, the loop adds f1 and f2 on
			// the second pass and f2 again and f3 on the third pass. The set keeps all three once.
			// A null expression is a valid HashMap key, so fields with null expressions also count
			// as duplicates.
			final ISelectionField old = encounteredExpressions.put(f.getExpression(), f);
			if (old != null) {
				duplicatedExpressionFields.add(old);
				duplicatedExpressionFields.add(f);
			}
		}

		// All clashing fields are gathered before throwing, so a single message names every
		// duplicate.
		if (!duplicatedExpressionFields.isEmpty()) {
			throw new IllegalArgumentException("Each datastore field should be referenced only once per selection."
					+ " Your selection contains the following fields with the same expression: " + duplicatedExpressionFields + "."
					+ "  You should remove the duplicate selection fields and let all the measures or levels that need it refer to the single"
					+ " schema field representing it instead.");
		}
	}
}
