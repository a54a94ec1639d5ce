package com.selsaren.store.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.plan.ITransactionContent;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.Record;
import com.selsaren.store.record.impl.RecordBlock;
import com.selsaren.store.record.impl.RecordFormat;
import com.selsaren.store.selection.ICompositeSelectionListener;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;
import com.selsaren.store.selection.ISelectionListener;
import com.selsaren.store.selection.impl.ATransactionPublishingScheduler;
import com.selsaren.store.transaction.ITransactionInformation;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A composite selection registered in a {@link Datastore}. At each commit, the changed records
 * of each selection are read through the selection's fields, in the version before the commit
 * (old values) and after it (new values), and sent to the listeners partition by partition:
 * removed records first, then updated ones, then added ones.
 *
 */
public class ContinuousCompositeSelection implements IContinuousCompositeSelection {

	protected static final Logger LOGGER = Logger.getLogger(ContinuousCompositeSelection.class.getName());

	protected final Datastore datastore;
	protected final List<ISelection> selections;
	protected final ATransactionPublishingScheduler scheduler;
	protected final CompiledSelection[] compiled;
	protected final List<Registration> listeners = new CopyOnWriteArrayList<>();

	/**
	 * @param datastore the datastore
	 * @param selections the selections
	 * @param scheduler plans the publication of the changed partitions, null for partition order
	 */
	public ContinuousCompositeSelection(Datastore datastore, List<ISelection> selections, ATransactionPublishingScheduler scheduler) {
		this.datastore = datastore;
		// This is a copy, so later changes to the caller's list do not reach the selections or
		// their ids.
		this.selections = Collections.unmodifiableList(new ArrayList<>(selections));
		this.scheduler = scheduler;
		// The index in this array is the selection id used by listeners and by publish.
		this.compiled = new CompiledSelection[selections.size()];
		for (int i = 0; i < compiled.length; i++) {
			compiled[i] = new CompiledSelection(datastore.getSchema(), selections.get(i));
		}
	}

	/** A selection resolved against the schema */
	protected static class CompiledSelection {

		protected final StoreMetadata base;
		protected final FieldPath[] paths;
		protected final RecordFormat format;
		/** The stores read through references */
		protected final Set<String> referencedStores = new HashSet<>();
		/** The field paths, by name and by expression */
		protected final Map<String, Integer> fieldIndexes = new HashMap<>();

		protected CompiledSelection(DatastoreSchemaMetadata schema, ISelection selection) {
			base = schema.getStoreMetadata(selection.getBaseStore());
			if (base == null) {
				throw new IllegalArgumentException("Unknown store " + selection.getBaseStore());
			}
			List<ISelectionField> fields = selection.getFields();
			paths = new FieldPath[fields.size()];
			String[] names = new String[paths.length];
			int[] types = new int[paths.length];
			Object[] defaults = new Object[paths.length];
			for (int i = 0; i < paths.length; i++) {
				paths[i] = FieldPath.resolveOrFail(base, fields.get(i).getExpression());
				names[i] = fields.get(i).getName();
				types[i] = paths[i].getType();
				defaults[i] = paths[i].getDefault();
				for (StoreMetadata s : paths[i].getReferencedStores()) {
					referencedStores.add(s.getName());
				}
				// The expression is put before the name, so a field name equal to another field's
				// expression maps to the named field.
				fieldIndexes.put(fields.get(i).getExpression(), i);
				fieldIndexes.put(names[i], i);
			}
			format = new RecordFormat(names, types, defaults);
		}

		protected Record project(DatastoreVersion version, Record baseRecord) {
			Object[] out = new Object[paths.length];
			for (int i = 0; i < paths.length; i++) {
				out[i] = paths[i].read(version, baseRecord.getValues());
			}
			return new Record(format, out);
		}

		protected int partition(Record baseRecord) {
			return base.getPartitioning().getPartitionId(baseRecord.getValues());
		}

		protected boolean matches(ICondition condition, final Record selected) {
			// A null condition matches every record. The condition may name a field by its name or
			// by its expression.
			return condition == null || condition.evaluate(f -> {
				Integer i = fieldIndexes.get(f);
				if (i == null) {
					// Thrown during publish, this rolls the listener's transaction back and is
					// logged there.
					throw new IllegalArgumentException("The selection has no field " + f);
				}
				return selected.read(i);
			});
		}
	}

	/** The changes of one selection in one partition */
	protected static class PartitionChanges {
		protected final List<Record> added = new ArrayList<>();
		protected final List<Record> removed = new ArrayList<>();
		protected final List<Record> oldValues = new ArrayList<>();
		protected final List<Record> newValues = new ArrayList<>();
	}

	/** A listener and what it listens to */
	protected static class Registration {
		protected final Object listener;
		/** The selection, -1 for all */
		protected final int selectionId;
		protected final ICondition condition;
		protected final String branch;

		protected Registration(Object listener, int selectionId, ICondition condition, String branch) {
			this.listener = listener;
			this.selectionId = selectionId;
			this.condition = condition;
			this.branch = branch;
		}
	}

	@Override
	public List<ISelection> getSelections() {
		return selections;
	}

	@Override
	public int getSelectionCount() {
		return selections.size();
	}

	@Override
	public ISelection getSelection(int selectionId) {
		return selections.get(selectionId);
	}

	@Override
	public IByteRecordFormat getRecordFormat(int selectionId) {
		return compiled[selectionId].format;
	}

	@Override
	public void addListener(ICompositeSelectionListener listener, ICondition condition, String branch) {
		// -1 marks a composite listener, which receives the changes of every selection.
		listeners.add(new Registration(listener, -1, condition, branch));
	}

	@Override
	public void addListener(ISelectionListener listener, int selectionId, ICondition condition, String branch) {
		if (selectionId < 0 || selectionId >= compiled.length) {
			throw new IllegalArgumentException("No selection " + selectionId);
		}
		listeners.add(new Registration(listener, selectionId, condition, branch));
	}

	@Override
	public void removeListener(ISelectionListener listener) {
		removeRegistration(listener);
	}

	@Override
	public void removeListener(ICompositeSelectionListener listener) {
		removeRegistration(listener);
	}

	protected void removeRegistration(Object listener) {
		// The copy-on-write list iterates over a snapshot, so removing during the loop is allowed.
		// Every registration of this listener is removed, matched by identity.
		for (Registration r : listeners) {
			if (r.listener == listener) {
				listeners.remove(r);
			}
		}
	}

	@Override
	public void stop() {
		listeners.clear();
		datastore.unregister(this);
	}

	/**
	 * Computes the changes of a selection, by partition.
	 */
	protected Map<Integer, PartitionChanges> changes(int selectionId, DatastoreVersion oldVersion, DatastoreVersion newVersion,
			Map<String, List<RecordChange>> storeChanges, ICondition condition) {
		CompiledSelection s = compiled[selectionId];
		// A TreeMap keeps partitions in ascending order, which is the publication order when there
		// is no scheduler.
		Map<Integer, PartitionChanges> result = new TreeMap<>();
		List<RecordChange> baseChanges = storeChanges.get(s.base.getName());
		// These are the keys already handled from base changes, so the reference pass below does
		// not report them twice.
		Set<Object> done = new HashSet<>();
		if (baseChanges != null) {
			for (RecordChange c : baseChanges) {
				done.add(c.key);
				// A null before means the record was inserted, and a null after means it was
				// deleted.
				change(s, result, condition, c.before == null ? null : s.project(oldVersion, c.before), c.before,
						c.after == null ? null : s.project(newVersion, c.after), c.after);
			}
		}
		boolean referencedChanged = false;
		for (String store : s.referencedStores) {
			referencedChanged |= storeChanges.containsKey(store);
		}
		// This scans every record of the base store in the new version, so its cost grows with the
		// store size, not with the change size.
		if (referencedChanged) {
			// The records that did not change may read changed records through references
			StoreVersion oldBase = oldVersion.getStoreVersion(s.base.getName());
			for (Map.Entry<Object, Record> e : newVersion.getStoreVersion(s.base.getName()).records.entrySet()) {
				Record before = oldBase.get(e.getKey());
				// Records absent from the old version are skipped here, because only records
				// present in both versions are compared.
				if (before != null && !done.contains(e.getKey())) {
					change(s, result, condition, s.project(oldVersion, before), before, s.project(newVersion, e.getValue()), e.getValue());
				}
			}
		}
		return result;
	}

	protected void change(CompiledSelection s, Map<Integer, PartitionChanges> result, ICondition condition,
			Record oldSelected, Record oldBase, Record newSelected, Record newBase) {
		// A record failing the condition counts as absent. A record entering the condition is
		// therefore reported as added, and one leaving it as removed.
		if (oldSelected != null && !s.matches(condition, oldSelected)) {
			oldSelected = null;
		}
		if (newSelected != null && !s.matches(condition, newSelected)) {
			newSelected = null;
		}
		if (oldSelected != null && newSelected != null) {
			int oldPartition = s.partition(oldBase), newPartition = s.partition(newBase);
			// Within a partition an update is sent only if the selected values differ. A change of
			// partition is sent as a removal plus an addition.
			if (oldPartition == newPartition) {
				if (!oldSelected.equals(newSelected)) {
					PartitionChanges p = get(result, newPartition);
					p.oldValues.add(oldSelected);
					p.newValues.add(newSelected);
				}
			} else {
				get(result, oldPartition).removed.add(oldSelected);
				get(result, newPartition).added.add(newSelected);
			}
		} else if (oldSelected != null) {
			get(result, s.partition(oldBase)).removed.add(oldSelected);
		} else if (newSelected != null) {
			get(result, s.partition(newBase)).added.add(newSelected);
		}
	}

	protected static PartitionChanges get(Map<Integer, PartitionChanges> result, int partition) {
		PartitionChanges p = result.get(partition);
		if (p == null) {
			p = new PartitionChanges();
			result.put(partition, p);
		}
		return p;
	}

	/** @return the changed partitions in the order of publication */
	protected List<Integer> order(final int selectionId, final Map<Integer, PartitionChanges> changes) {
		// Without a scheduler, the order is the TreeMap's ascending partition order.
		if (scheduler == null || changes.isEmpty()) {
			return new ArrayList<>(changes.keySet());
		}
		final TIntSet ids = new TIntHashSet();
		for (Integer p : changes.keySet()) {
			ids.add(p);
		}
		Collection<TIntList> groups = scheduler.scheduleFetching(new ITransactionContent() {

			@Override
			public int getSelectionId() {
				return selectionId;
			}

			@Override
			public TIntSet getAvailablePartitionIds() {
				return ids;
			}
		});
		List<Integer> order = new ArrayList<>();
		for (TIntList g : groups) {
			// Groups keep the scheduler's order, and partitions are sorted inside each group. A
			// changed partition that appears in no group is not published.
			TIntArrayList sorted = new TIntArrayList(g);
			sorted.sort();
			for (int i = 0; i < sorted.size(); i++) {
				order.add(sorted.get(i));
			}
		}
		return order;
	}

	/**
	 * Sends the changes of a commit to the listeners of the committed branch.
	 *
	 * @param oldVersion the version the transaction started from
	 * @param newVersion the committed version
	 * @param storeChanges the changes, by store
	 * @param info the transaction
	 */
	public void publish(DatastoreVersion oldVersion, DatastoreVersion newVersion, Map<String, List<RecordChange>> storeChanges,
			ITransactionInformation info) {
		for (Registration r : listeners) {
			// A registration with a null branch receives commits from every branch.
			if (r.branch != null && !r.branch.equals(newVersion.getBranch())) {
				continue;
			}
			// Only runtime exceptions are caught. An Error stops the loop for the remaining
			// listeners.
			try {
				if (r.listener instanceof ICompositeSelectionListener) {
					publish((ICompositeSelectionListener) r.listener, r, oldVersion, newVersion, storeChanges, info);
				} else {
					publish((ISelectionListener) r.listener, r, oldVersion, newVersion, storeChanges, info);
				}
			} catch (RuntimeException e) {
				// One listener failing does not keep the others from the commit
				LOGGER.log(Level.WARNING, "A listener failed to receive the commit of epoch " + newVersion.getEpochId(), e);
			}
		}
	}

	protected void publish(ICompositeSelectionListener l, Registration r, DatastoreVersion oldVersion, DatastoreVersion newVersion,
			Map<String, List<RecordChange>> storeChanges, ITransactionInformation info) {
		// The transaction starts before any change. On failure the listener is told of the
		// rollback, and the exception goes on to the caller's log.
		l.transactionStarted(oldVersion, info);
		try {
			for (int s = 0; s < compiled.length; s++) {
				Map<Integer, PartitionChanges> changes = changes(s, oldVersion, newVersion, storeChanges, r.condition);
				for (int p : order(s, changes)) {
					PartitionChanges c = changes.get(p);
					if (!c.removed.isEmpty()) {
						// Within each partition, removals come first, then updates, then
						// additions.
						l.recordsDeleted(s, p, block(s, c.removed));
					}
					if (!c.oldValues.isEmpty()) {
						// The old and new values are index-aligned: entry i of both blocks is the
						// same record.
						l.recordsUpdated(s, p, block(s, c.oldValues), block(s, c.newValues));
					}
					if (!c.added.isEmpty()) {
						l.recordsAdded(s, p, block(s, c.added));
					}
				}
			}
		} catch (RuntimeException e) {
			l.transactionRolledBack();
			throw e;
		}
		l.transactionCommitted(newVersion);
	}

	protected void publish(ISelectionListener l, Registration r, DatastoreVersion oldVersion, DatastoreVersion newVersion,
			Map<String, List<RecordChange>> storeChanges, ITransactionInformation info) {
		final int s = r.selectionId;
		l.transactionStarted(oldVersion, info);
		try {
			Map<Integer, PartitionChanges> changes = changes(s, oldVersion, newVersion, storeChanges, r.condition);
			for (int p : order(s, changes)) {
				PartitionChanges c = changes.get(p);
				if (!c.removed.isEmpty()) {
					l.recordsDeleted(p, block(s, c.removed));
				}
				if (!c.oldValues.isEmpty()) {
					l.recordsUpdated(p, block(s, c.oldValues), block(s, c.newValues));
				}
				if (!c.added.isEmpty()) {
					l.recordsAdded(p, block(s, c.added));
				}
			}
		} catch (RuntimeException e) {
			l.transactionRolledBack();
			throw e;
		}
		l.transactionCommitted(newVersion);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected IRecordBlock<IRecordReader> block(int selectionId, List<Record> records) {
		return (IRecordBlock) new RecordBlock(compiled[selectionId].format, records);
	}

	@Override
	public String toString() {
		return "Continuous selection " + Arrays.toString(selections.toArray());
	}

}
