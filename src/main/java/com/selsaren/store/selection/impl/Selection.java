package com.selsaren.store.selection.impl;

import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A selection of fields from a base store.
 *
 */
public class Selection implements ISelection {

	protected final String baseStore;
	protected final List<ISelectionField> fields;

	/**
	 * @param baseStore the base store
	 * @param fields the fields
	 */
	public Selection(String baseStore, List<? extends ISelectionField> fields) {
		this.baseStore = baseStore;
		// The copy is checked, so the list kept is the one that passed; a caller changing its own
		// list afterwards cannot bring in invalid fields.
		this.fields = Collections.unmodifiableList(new ArrayList<>(fields));
		checkFields(this.fields);
	}

	/**
	 * @param baseStore the base store
	 * @param fieldExpressions the expressions of the fields, also their names
	 */
	public Selection(String baseStore, String... fieldExpressions) {
		// Each expression is both the name and the expression, e.g. "ref/price" gives a field
		// named "ref/price".
		this(baseStore, toFields(fieldExpressions));
	}

	protected static List<ISelectionField> toFields(String[] expressions) {
		List<ISelectionField> fields = new ArrayList<>(expressions.length);
		for (String e : expressions) {
			fields.add(new SelectionField(e, e));
		}
		return fields;
	}

	/**
	 * Checks that the fields all have a name and an expression, and distinct names.
	 *
	 * @throws IllegalArgumentException if they do not
	 */
	public static void checkFields(List<? extends ISelectionField> fields) throws IllegalArgumentException {
		// An empty list passes; only a null list is refused.
		if (fields == null) {
			throw new IllegalArgumentException("A selection needs fields");
		}
		Set<String> names = new HashSet<>();
		for (ISelectionField f : fields) {
			// Empty strings count as missing, just as nulls do.
			if (f == null || f.getName() == null || f.getName().isEmpty() || f.getExpression() == null || f.getExpression().isEmpty()) {
				throw new IllegalArgumentException("A selection field needs a name and an expression: " + f);
			}
			// Names must be unique, while expressions may repeat, e.g. two names reading the same
			// path.
			if (!names.add(f.getName())) {
				throw new IllegalArgumentException("Two selection fields are named " + f.getName());
			}
		}
	}

	@Override
	public String getBaseStore() {
		return baseStore;
	}

	@Override
	public List<ISelectionField> getFields() {
		return fields;
	}

	@Override
	public String toString() {
		return "Selection " + baseStore + " " + fields;
	}

}
