package com.syvirel.biz.pivot.source.impl;

import com.selsaren.store.IReadableDatastore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.impl.FieldPath;
import com.selsaren.store.impl.StoreMetadata;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.RecordProperty;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;
import com.selsaren.store.selection.impl.Selection;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.biz.pivot.definitions.impl.Field;
import com.syvirel.biz.pivot.source.ISourceMapping;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.filtering.ICondition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Gathers the selections the listeners of a schema need: each listener contributes the store it
 * reads, its fields and its condition; listeners asking for the same fields of the same store with
 * the same condition share one selection.
 */
public class SelectionMappingBuilder {

	/** The base store of the fact selection. */
	protected final String globalBaseStore;

	/** The datastore, may be null. */
	protected final IReadableDatastore datastore;

	/** The selections gathered, in contribution order. */
	protected final List<Contribution> contributions = new ArrayList<>();

	/**
	 * Builds a builder.
	 *
	 * @param globalBaseStore the base store of the fact selection
	 * @param datastore the datastore the selections read
	 */
	public SelectionMappingBuilder(String globalBaseStore, IReadableDatastore datastore) {
		this.globalBaseStore = globalBaseStore;
		this.datastore = datastore;
	}

	/**
	 * Contributes a listener of fields of the base store.
	 *
	 * @param key the listener
	 * @param fields the fields
	 * @param condition the condition of the records, may be null
	 * @return the index of its selection
	 */
	public int contribute(IPair<String, Integer> key, List<ISelectionField> fields, ICondition condition) {
		return contribute(globalBaseStore, key, fields, condition);
	}

	/**
	 * Contributes a listener of fields of a store.
	 *
	 * @param storeName the store
	 * @param key the listener
	 * @param fields the fields
	 * @param condition the condition of the records, may be null
	 * @return the index of its selection
	 */
	public int contribute(String storeName, IPair<String, Integer> key, List<ISelectionField> fields, ICondition condition) {
		// The set drops duplicate fields and keeps first-seen order. Set equality ignores order,
		// so [a, b] and [b, a] share one selection, which keeps the order of the first
		// contributor.
		final Set<ISelectionField> fieldSet = new LinkedHashSet<>(fields);
		// The scan returns the first match. Contributions are only appended, so an index once
		// returned stays valid.
		for (int i = 0; i < contributions.size(); i++) {
			final Contribution c = contributions.get(i);
			// Two null conditions match. Sharing depends on equals of the fields and of the
			// condition.
			if (c.store.equals(storeName) && c.fields.equals(fieldSet) && Objects.equals(c.condition, condition)) {
				// A key contributed twice is listed twice; getSourceIndex still finds its first
				// selection.
				c.listeners.add(key);
				return i;
			}
		}
		final Contribution c = new Contribution(storeName, fieldSet, condition);
		c.listeners.add(key);
		contributions.add(c);
		// This index is the position of the selection in the mapping that build returns, since
		// build walks contributions in the same order.
		return contributions.size() - 1;
	}

	/**
	 * Builds the mapping of the selections.
	 *
	 * @return the mapping
	 */
	public ISourceMapping<ISelection, IPair<String, Integer>> build() {
		final List<ISelection> selections = new ArrayList<>(contributions.size());
		final List<Map<String, IField>> accessors = new ArrayList<>(contributions.size());
		for (Contribution c : contributions) {
			// The position of a field in this list is its position in the records; the accessors
			// below rely on the same list.
			final List<ISelectionField> fields = new ArrayList<>(c.fields);
			selections.add(new Selection(c.store, fields));
			accessors.add(accessors(c.store, fields));
		}
		// The mapping copies the list but shares the Contribution objects, so listeners later
		// added to an existing selection show in it, while selections contributed later do not.
		return new SourceMapping(selections, accessors, contributions);
	}

	/**
	 * The accessors of the fields of a selection: each reads the field at its position in the
	 * records of the selection.
	 *
	 * @param store the store of the selection
	 * @param fields its fields
	 * @return the accessors, by field name
	 */
	protected Map<String, IField> accessors(String store, List<ISelectionField> fields) {
		final Map<String, IField> map = new LinkedHashMap<>();
		// With no datastore, or when the store metadata is not a StoreMetadata, the fields get
		// untyped accessors.
		final IStoreMetadata metadata = null == datastore ? null : datastore.getSchemaMetadata().getStoreMetadata(store);
		for (int i = 0; i < fields.size(); i++) {
			final ISelectionField f = fields.get(i);
			final RecordProperty property = new RecordProperty(f.getName(), i, IRecordReader.class);
			if (metadata instanceof StoreMetadata) {
				final FieldPath path = FieldPath.resolveOrFail((StoreMetadata) metadata, f.getExpression());
				// Fields with the same name keep only the accessor of the last one.
				map.put(f.getName(), new Field<>(property, path.getType(), path.getDefault()));
			} else {
				map.put(f.getName(), new Field<Object>(property));
			}
		}
		return map;
	}

	/** A selection and its listeners. */
	protected static class Contribution implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The store. */
		protected final String store;

		/** The fields. */
		protected final Set<ISelectionField> fields;

		/** The condition, may be null. */
		protected final ICondition condition;

		/** The listeners. */
		protected final List<IPair<String, Integer>> listeners = new ArrayList<>();

		/**
		 * @param store the store
		 * @param fields the fields
		 * @param condition the condition, may be null
		 */
		protected Contribution(String store, Set<ISelectionField> fields, ICondition condition) {
			this.store = store;
			this.fields = fields;
			this.condition = condition;
		}
	}

	/** The built mapping. */
	protected static class SourceMapping implements ISourceMapping<ISelection, IPair<String, Integer>>, Serializable {
		private static final long serialVersionUID = 1L;

		/** The selections. */
		protected final List<ISelection> selections;

		/** The accessors of each selection. */
		protected final List<Map<String, IField>> accessors;

		/** The contributions of each selection. */
		protected final List<Contribution> contributions;

		/**
		 * @param selections the selections
		 * @param accessors the accessors of each selection
		 * @param contributions the contributions of each selection
		 */
		protected SourceMapping(List<ISelection> selections, List<Map<String, IField>> accessors, List<Contribution> contributions) {
			this.selections = selections;
			this.accessors = accessors;
			this.contributions = new ArrayList<>(contributions);
		}

		@Override
		public int getSourceCount() {
			return selections.size();
		}

		@Override
		public ISelection getSource(int sourceIndex) {
			return selections.get(sourceIndex);
		}

		@Override
		public ICondition getCondition(int sourceIndex) {
			return contributions.get(sourceIndex).condition;
		}

		@Override
		public Map<String, IField> getAccessors(int sourceIndex) {
			// This is a read-only view, not a copy.
			return Collections.unmodifiableMap(accessors.get(sourceIndex));
		}

		@Override
		public List<IPair<String, Integer>> getListeners(int sourceIndex) {
			return Collections.unmodifiableList(contributions.get(sourceIndex).listeners);
		}

		@Override
		public int getSourceIndex(IPair<String, Integer> listener) {
			// Returns the first selection that lists the listener, or -1 when none does.
			for (int i = 0; i < contributions.size(); i++) {
				if (contributions.get(i).listeners.contains(listener)) {
					return i;
				}
			}
			return -1;
		}
	}
}
