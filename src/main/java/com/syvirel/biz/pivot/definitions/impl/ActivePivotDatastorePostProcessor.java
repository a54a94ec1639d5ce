package com.syvirel.biz.pivot.definitions.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionPostProcessor;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.impl.DatastoreSchemaDescriptionBuilder;
import com.selsaren.desc.impl.FieldDescription;
import com.selsaren.desc.impl.StoreDescription;
import com.selsaren.store.selection.ISelectionField;
import com.selsaren.store.selection.impl.SelectionField;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Post-processes the description of a datastore so that the fields the levels of the cubes read
 * are dictionarized: the aggregate providers index the members of the levels by their dictionary
 * position.
 */
public class ActivePivotDatastorePostProcessor implements IDatastoreSchemaDescriptionPostProcessor {

	/** Store name -> names of the fields to dictionarize. */
	protected final Map<String, Set<String>> fieldsToDictionarize;

	/**
	 * Builds a post-processor.
	 *
	 * @param fieldsToDictionarize store name -> names of the fields to dictionarize
	 */
	public ActivePivotDatastorePostProcessor(Map<String, Set<String>> fieldsToDictionarize) {
		// The map is kept as given, not copied. PathPostProcessor relies on this and refills it on
		// each call to process.
		this.fieldsToDictionarize = fieldsToDictionarize;
	}

	/**
	 * Builds the post-processor that dictionarizes the selection fields the levels of the cubes of
	 * a schema read. A field of a path goes to the store the path leads to, which is known once the
	 * references of the datastore are known.
	 *
	 * @param description the description of the schema
	 * @return the post-processor
	 */
	public static ActivePivotDatastorePostProcessor createFrom(IActivePivotSchemaDescription description) {
		final ISelectionDescription selection = description.getDatastoreSelection();
		final Map<String, String> expressions = new HashMap<String, String>();
		// If two selection fields share a name, only the last expression is kept.
		for (ISelectionField field : selection.getFields()) {
			expressions.put(field.getName(), field.getExpression());
		}
		final Set<String> paths = new HashSet<String>();
		for (IActivePivotInstanceDescription pivot : description.getActivePivotInstanceDescriptions()) {
			// Pivots without a description or without axis dimensions add no field.
			if (null == pivot.getActivePivotDescription() || null == pivot.getActivePivotDescription().getAxisDimensions()) {
				continue;
			}
			for (IAxisDimensionDescription dimension : pivot.getActivePivotDescription().getAxisDimensions().getValues()) {
				final List<IAxisLevelDescription> levels = new ArrayList<IAxisLevelDescription>();
				if (null != dimension.getLevels()) {
					levels.addAll(dimension.getLevels());
				}
				for (IAxisHierarchyDescription hierarchy : dimension.getHierarchies()) {
					levels.addAll(hierarchy.getLevels());
				}
				for (IAxisLevelDescription level : levels) {
					// Levels whose property is not a selection field add nothing. Since paths is a
					// set, a field read by several levels appears once.
					final String expression = expressions.get(level.getPropertyName());
					if (null != expression) {
						paths.add(expression);
					}
				}
			}
		}
		// The stores of the paths cannot be worked out yet: the references are only known when
		// process receives the datastore description.
		return new PathPostProcessor(selection.getBaseStore(), paths);
	}

	@Override
	public IDatastoreSchemaDescription process(IDatastoreSchemaDescription description) {
		final DatastoreSchemaDescriptionBuilder builder = new DatastoreSchemaDescriptionBuilder();
		// Stores keep their order. A store missing from the map comes back unchanged.
		for (IStoreDescription store : description.getStoreDescriptions()) {
			builder.withStore(dictionarize(store, fieldsToDictionarize.get(store.getName())));
		}
		for (IReferenceDescription reference : description.getReferenceDescriptions()) {
			builder.withReference(reference);
		}
		return builder.build();
	}

	/**
	 * Dictionarizes fields of a store.
	 *
	 * @param store the description of the store
	 * @param fields the fields to dictionarize, may be null
	 * @return the description of the store with these fields dictionarized
	 */
	protected static IStoreDescription dictionarize(IStoreDescription store, Set<String> fields) {
		// With nothing to do, the same store instance is returned rather than a rebuilt one.
		if (null == fields || fields.isEmpty()) {
			return store;
		}
		final List<IFieldDescription> newFields = new ArrayList<IFieldDescription>(store.getFields().size());
		for (IFieldDescription field : store.getFields()) {
			// A field that is already dictionarized is reused as it is. Names in the set that
			// match no field are ignored.
			if (fields.contains(field.getName()) && !field.isDictionarized()) {
				// Only the dictionarized flag changes; the type, default value and parser key are
				// copied.
				newFields.add(new FieldDescription(field.getName(), field.getDataType(), true, field.getDefaultValue(), field.getParserKey()));
			} else {
				newFields.add(field);
			}
		}
		// The key fields, storage type and partitioning are carried over unchanged.
		return new StoreDescription(store.getName(), store.getKeyFields(), newFields, store.getStorageType(), store.getPartitioning());
	}

	/**
	 * The post-processor of selection paths: each path ("reference/.../field") is followed from
	 * the base store through the references of the datastore to find the store of its field.
	 */
	protected static class PathPostProcessor extends ActivePivotDatastorePostProcessor {

		/** The base store of the selection. */
		protected final String baseStore;

		/** The paths of the fields to dictionarize. */
		protected final Set<String> paths;

		/**
		 * @param baseStore the base store of the selection
		 * @param paths the paths of the fields to dictionarize
		 */
		protected PathPostProcessor(String baseStore, Set<String> paths) {
			super(new HashMap<String, Set<String>>());
			this.baseStore = baseStore;
			this.paths = paths;
		}

		@Override
		public IDatastoreSchemaDescription process(IDatastoreSchemaDescription description) {
			// The map is cleared on every call so that stores found for an earlier datastore
			// description do not carry over.
			fieldsToDictionarize.clear();
			for (String path : paths) {
				// String.split takes a regular expression. Take a path with segments a, b and c:
				// it follows reference a from the base store, then b from that store's target, and
				// dictionarizes field c in the last store reached. A path with one segment names a
				// field of the base store.
				final String[] segments = path.split(SelectionField.PATH_SEPARATOR);
				String store = baseStore;
				// The walk stops as soon as a store has no reference of the next name. That path
				// is then dropped by the null check below.
				for (int i = 0; i < segments.length - 1 && null != store; i++) {
					store = target(description, store, segments[i]);
				}
				if (null != store) {
					// Fields that end in the same store are grouped under that store.
					fieldsToDictionarize.computeIfAbsent(store, k -> new HashSet<String>()).add(segments[segments.length - 1]);
				}
			}
			// The base class reads the map that was just filled.
			return super.process(description);
		}

		/**
		 * The store a reference of a store leads to.
		 *
		 * @param description the description of the datastore
		 * @param owner the owner store
		 * @param reference the name of the reference
		 * @return the target store, null when the owner has no such reference
		 */
		protected static String target(IDatastoreSchemaDescription description, String owner, String reference) {
			for (IReferenceDescription ref : description.getReferenceDescriptions()) {
				// The first matching reference wins. The references are scanned once per path
				// segment.
				if (ref.getOwnerStore().equals(owner) && ref.getName().equals(reference)) {
					return ref.getTargetStore();
				}
			}
			return null;
		}
	}
}
