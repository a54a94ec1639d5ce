package com.selsaren.store.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.RecordFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A field read from the records of a store, directly or through references:
 * {@code reference/reference/field}.
 *
 */
public class FieldPath {

	/** The expression */
	protected final String expression;
	/** The references followed, in order */
	protected final List<ReferenceMetadata> references;
	/** The store holding the field */
	protected final StoreMetadata fieldStore;
	/** The index of the field in its store */
	protected final int fieldIndex;

	protected FieldPath(String expression, List<ReferenceMetadata> references, StoreMetadata fieldStore, int fieldIndex) {
		this.expression = expression;
		this.references = references;
		this.fieldStore = fieldStore;
		this.fieldIndex = fieldIndex;
	}

	/**
	 * @param base the store the path starts from
	 * @param expression the path
	 * @return the resolved path, null when a step names no reference or the last no field
	 */
	public static FieldPath resolve(StoreMetadata base, String expression) {
		// split drops trailing empty strings, so "a/" is a single step read as field "a", and an
		// empty expression is one empty step.
		String[] steps = expression.split("/");
		StoreMetadata current = base;
		List<ReferenceMetadata> refs = new ArrayList<>();
		// Every step but the last names a reference, looked up on the store reached so far. For
		// example, "a/b/price" follows a, then b, then reads price in b's target.
		for (int i = 0; i < steps.length - 1; i++) {
			ReferenceMetadata r = current.getReference(steps[i]);
			if (r == null) {
				return null;
			}
			refs.add(r);
			current = r.target;
		}
		int index = current.getStoreFormat().getRecordFormat().getFieldIndex(steps[steps.length - 1]);
		if (index < 0) {
			return null;
		}
		// An empty list is replaced by the shared immutable empty list.
		return new FieldPath(expression, refs.isEmpty() ? Collections.<ReferenceMetadata>emptyList() : refs, current, index);
	}

	/**
	 * @throws IllegalArgumentException when the expression does not resolve
	 */
	public static FieldPath resolveOrFail(StoreMetadata base, String expression) {
		FieldPath p = resolve(base, expression);
		if (p == null) {
			throw new IllegalArgumentException("The field " + expression + " cannot be reached from store " + base.getName());
		}
		return p;
	}

	/**
	 * Reads the field for a record of the base store. A missing target record gives the
	 * default value of the field.
	 *
	 * @param version the version whose records the references lead to
	 * @param baseRecordValues the values of the base record
	 * @return the value
	 */
	public Object read(DatastoreVersion version, Object[] baseRecordValues) {
		Object[] current = baseRecordValues;
		for (ReferenceMetadata r : references) {
			// Finds the record of the target store whose target fields equal the owner fields of
			// the current values.
			current = version.getStoreVersion(r.target.getName()).lookup(r.targetFields, current, r.ownerFields);
			// A missing record anywhere in the chain gives the field's default, never null from
			// here.
			if (current == null) {
				return getDefault();
			}
		}
		// With no references, the value is read straight from the base record.
		return current[fieldIndex];
	}

	/** @return the type of the values read, which are the values of the field, not dictionary positions */
	public int getType() {
		return Types.undictionarize(format().getType(fieldIndex));
	}

	/** @return the default value of the field */
	public Object getDefault() {
		return format().getDefault(fieldIndex);
	}

	/** @return the dictionary of the field, null when it is not dictionarized */
	public IWritableDictionary<Object> getDictionary() {
		// The field store's format must be a RecordFormat, or the cast throws ClassCastException.
		return ((RecordFormat) format()).getDictionary(fieldIndex);
	}

	protected IRecordFormat format() {
		return fieldStore.getStoreFormat().getRecordFormat();
	}

	/** @return the stores of the path after the base store */
	public List<StoreMetadata> getReferencedStores() {
		List<StoreMetadata> l = new ArrayList<>();
		for (ReferenceMetadata r : references) {
			l.add(r.target);
		}
		return l;
	}

	public String getExpression() {
		return expression;
	}

	public StoreMetadata getFieldStore() {
		return fieldStore;
	}

	public int getFieldIndex() {
		return fieldIndex;
	}

}
