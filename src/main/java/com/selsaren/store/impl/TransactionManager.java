package com.selsaren.store.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.Record;
import com.selsaren.store.record.impl.RecordFormat;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.ITransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the transactions of a {@link Datastore}, one at a time: a thread that starts a
 * transaction while another runs waits for its end. The thread that started a transaction makes
 * all its changes; they are seen by the other threads once committed.
 *
 */
public class TransactionManager implements ITransactionManager {

	protected static final Logger LOGGER = Logger.getLogger(TransactionManager.class.getName());

	protected final Datastore datastore;
	/**
	 * Held from the start of a transaction until its commit or rollback, by the thread that
	 * started it. isHeldByCurrentThread tells that thread apart from the others.
	 */
	protected final ReentrantLock lock = new ReentrantLock();
	/** Gives the keys of the records of stores without key fields */
	protected final AtomicLong rowIds = new AtomicLong();
	/** The running transaction, null if none */
	protected volatile Transaction current;

	public TransactionManager(Datastore datastore) {
		this.datastore = datastore;
	}

	/** A running transaction */
	protected static class Transaction {

		protected final String branch;
		protected final DatastoreVersion base;
		protected final TransactionInformation info;
		/** The records of the changed stores, copied at their first change */
		protected final Map<String, Map<Object, Record>> working = new LinkedHashMap<>();
		/** The record each changed key had before the transaction */
		protected final Map<String, Map<Object, Record>> before = new LinkedHashMap<>();

		protected Transaction(String branch, DatastoreVersion base, TransactionInformation info) {
			this.branch = branch;
			this.base = base;
			this.info = info;
		}
	}

	@Override
	public ITransactionInformation startTransaction(String... stores) throws DatastoreTransactionException {
		return startTransactionOnBranch(IEpoch.MASTER_BRANCH_NAME, stores);
	}

	@Override
	public ITransactionInformation startTransactionOnBranch(String branch, String... stores) throws DatastoreTransactionException {
		// The lock is reentrant. Without this check, a second start in the same thread would take
		// it again and replace the running transaction.
		if (lock.isHeldByCurrentThread()) {
			throw new DatastoreTransactionException("A transaction is already running in this thread");
		}
		if (branch == null) {
			branch = IEpoch.MASTER_BRANCH_NAME;
		}
		List<String> storeNames = new ArrayList<>();
		if (stores == null || stores.length == 0) {
			storeNames.addAll(datastore.getSchema().getStoreNames());
		} else {
			// Stores are checked before the lock is taken, so an unknown store fails without
			// waiting.
			for (String s : stores) {
				if (datastore.getSchema().getStoreMetadata(s) == null) {
					throw new DatastoreTransactionException("Unknown store " + s);
				}
				storeNames.add(s);
			}
		}
		// Waits until the transaction of another thread commits or rolls back.
		lock.lock();
		DatastoreVersion base = datastore.findHead(branch);
		if (base == null) {
			// A new branch starts from the head of the master branch
			base = datastore.getHead();
		}
		TransactionInformation info = new TransactionInformation(branch, storeNames);
		current = new Transaction(branch, base, info);
		return info;
	}

	@Override
	public boolean isTransactionOnGoing() {
		return current != null;
	}

	/** @return the transaction of the current thread */
	protected Transaction transaction() {
		Transaction t = current;
		// current is seen by all threads; the lock check keeps any thread but the owner from using
		// it.
		if (t == null || !lock.isHeldByCurrentThread()) {
			throw new IllegalStateException("No transaction is running in this thread");
		}
		return t;
	}

	/** @return the metadata of a store the transaction may change */
	protected StoreMetadata store(Transaction t, String store) {
		StoreMetadata s = datastore.getSchema().getStoreMetadata(store);
		if (s == null) {
			throw new IllegalArgumentException("Unknown store " + store);
		}
		if (!t.info.getStores().contains(store)) {
			throw new IllegalStateException("The transaction was not started for store " + store);
		}
		return s;
	}

	/** @return the records of a store in the transaction, to change */
	protected Map<Object, Record> working(Transaction t, String store) {
		Map<Object, Record> w = t.working.get(store);
		if (w == null) {
			// The store's records are copied on the first change, so the base version's map stays
			// as it was.
			w = new LinkedHashMap<>(t.base.getStoreVersion(store).records);
			t.working.put(store, w);
			// before is created together with working, so touch always finds the store's map.
			t.before.put(store, new LinkedHashMap<Object, Record>());
		}
		return w;
	}

	/** Records the state of a key before its first change */
	protected void touch(Transaction t, String store, Object key, Record previous) {
		Map<Object, Record> b = t.before.get(store);
		// Only the first change of a key is kept. A key added and then removed in one transaction
		// has null before and null after, so commit reports no change for it.
		if (!b.containsKey(key)) {
			b.put(key, previous);
		}
	}

	/** @return the key of a record of a store */
	protected Object keyOf(StoreMetadata s, Object[] values) {
		int[] keyFields = s.storeFormat.keyFields;
		if (keyFields.length == 0) {
			// A store without key fields gets a fresh row id per record, so adding the same values
			// twice adds two records. The counter is shared by all stores.
			return rowIds.incrementAndGet();
		}
		Object[] key = new Object[keyFields.length];
		for (int i = 0; i < keyFields.length; i++) {
			key[i] = values[keyFields[i]];
		}
		// A List key makes equal key values give equal keys: [1, "a"] equals [1, "a"] even when
		// built from different arrays.
		return Arrays.asList(key);
	}

	/** @return the values converted to the types of the store, null primitives as defaults */
	protected Object[] convert(StoreMetadata s, Object[] values) {
		IRecordFormat format = s.getStoreFormat().getRecordFormat();
		if (values.length != format.getFieldCount()) {
			throw new IllegalArgumentException("A record of store " + s.getName() + " has " + format.getFieldCount()
					+ " fields, not " + values.length + ": " + Arrays.toString(values));
		}
		Object[] converted = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			try {
				// Null becomes the field default without conversion; any conversion failure is
				// rethrown naming the field and store.
				converted[i] = values[i] == null ? format.getDefault(i) : Types.convert(format.getType(i), values[i]);
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("Invalid value " + values[i] + " for field " + format.getFieldName(i)
						+ " of store " + s.getName(), e);
			}
		}
		return converted;
	}

	@Override
	public void add(String store, Object... values) {
		Transaction t = transaction();
		StoreMetadata s = store(t, store);
		Object[] converted = convert(s, values);
		put(t, s, keyOf(s, converted), new Record(s.getStoreFormat().getRecordFormat(), converted));
	}

	protected void put(Transaction t, StoreMetadata s, Object key, Record record) {
		((RecordFormat) s.getStoreFormat().getRecordFormat()).dictionarize(record.getValues());
		Map<Object, Record> w = working(t, s.getName());
		// A record already under the key is replaced, not merged.
		Record previous = w.put(key, record);
		touch(t, s.getName(), key, previous);
	}

	@Override
	public void addAll(String store, Collection<Object[]> records) {
		for (Object[] r : records) {
			add(store, r);
		}
	}

	@Override
	public void remove(String store, Object... key) {
		Transaction t = transaction();
		StoreMetadata s = store(t, store);
		int[] keyFields = s.storeFormat.keyFields;
		// Records of such stores are keyed by row ids only, so removal by key values is refused.
		if (keyFields.length == 0) {
			throw new IllegalArgumentException("Store " + store + " has no key fields: its records cannot be removed by key");
		}
		if (key.length != keyFields.length) {
			throw new IllegalArgumentException("A key of store " + store + " has " + keyFields.length + " fields, not "
					+ key.length + ": " + Arrays.toString(key));
		}
		IRecordFormat format = s.getStoreFormat().getRecordFormat();
		Object[] converted = new Object[key.length];
		for (int i = 0; i < key.length; i++) {
			// Converted as add converts, so the key equals the one keyOf built for the record.
			converted[i] = key[i] == null ? format.getDefault(keyFields[i]) : Types.convert(format.getType(keyFields[i]), key[i]);
		}
		Object k = Arrays.asList(converted);
		Map<Object, Record> w = working(t, store);
		// Removing a missing key does nothing and leaves no entry in before.
		if (w.containsKey(k)) {
			touch(t, store, k, w.remove(k));
		}
	}

	@Override
	public void removeAll(String store, Collection<Object[]> keys) {
		for (Object[] k : keys) {
			remove(store, k);
		}
	}

	/** @return the records as the running transaction sees them */
	protected DatastoreVersion workingView(Transaction t) {
		// getData returns a new outer map, so replacing entries in it leaves the base version
		// unchanged.
		Map<String, Map<Object, Record>> data = t.base.getData();
		for (Map.Entry<String, Map<Object, Record>> e : t.working.entrySet()) {
			// The working maps are copied, so updateWhere can iterate the view while put changes
			// the working maps.
			data.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
		}
		return new DatastoreVersion(datastore.getSchema(), t.base.getEpoch(), t.branch, data);
	}

	@Override
	public void updateWhere(ISelection selection, ICondition condition, IUpdateWhereProcedure procedure) {
		Transaction t = transaction();
		StoreMetadata s = store(t, selection.getBaseStore());
		List<ISelectionField> fields = selection.getFields();
		FieldPath[] paths = new FieldPath[fields.size()];
		String[] names = new String[paths.length];
		int[] types = new int[paths.length];
		Map<String, FieldPath> byName = new HashMap<>();
		for (int i = 0; i < paths.length; i++) {
			// Every expression is resolved before any record is read. An unresolved one throws
			// IllegalArgumentException with nothing changed.
			paths[i] = FieldPath.resolveOrFail(s, fields.get(i).getExpression());
			names[i] = fields.get(i).getName();
			types[i] = paths[i].getType();
		}
		if (condition != null) {
			for (String f : condition.getFields()) {
				// Condition fields are resolved from the base store, using their names as
				// expressions.
				byName.put(f, FieldPath.resolveOrFail(s, f));
			}
		}
		procedure.init(new RecordFormat(names, types));

		final DatastoreVersion view = workingView(t);
		IRecordFormat format = s.getStoreFormat().getRecordFormat();
		int[] storeTypes = new int[format.getFieldCount()];
		for (int i = 0; i < storeTypes.length; i++) {
			storeTypes[i] = format.getType(i);
		}
		List<Map.Entry<Object, Record>> matching = new ArrayList<>();
		// Matches are taken from the view, which holds the earlier changes of this transaction but
		// none made by this call.
		for (Map.Entry<Object, Record> e : view.getStoreVersion(s.getName()).records.entrySet()) {
			final Object[] values = e.getValue().getValues();
			if (condition == null || condition.evaluate(f -> byName.get(f).read(view, values))) {
				matching.add(e);
			}
		}
		for (Map.Entry<Object, Record> e : matching) {
			Object[] values = e.getValue().getValues();
			Object[] selected = new Object[paths.length];
			for (int i = 0; i < paths.length; i++) {
				// References are followed in the same view, so the selected values are unaffected
				// by updates made during this call.
				selected[i] = paths[i].read(view, values);
			}
			// The procedure writes into a copy; comparing it with the original tells whether
			// anything changed.
			Object[] updated = values.clone();
			procedure.execute(new ArrayRecordAdapter(selected, null), new ArrayRecordAdapter(updated, storeTypes));
			// A record left unchanged is neither written nor noted in before.
			if (!Arrays.equals(values, updated)) {
				Record r = new Record(format, updated);
				// A store without key fields keeps the row id. Otherwise, changing a key field
				// gives a new key.
				Object newKey = s.storeFormat.keyFields.length == 0 ? e.getKey() : keyOf(s, updated);
				// The record moves: its old key is removed and noted. A record already at the new
				// key is replaced by put.
				if (!newKey.equals(e.getKey())) {
					Map<Object, Record> w = working(t, s.getName());
					touch(t, s.getName(), e.getKey(), w.remove(e.getKey()));
				}
				put(t, s, newKey, r);
			}
		}
	}

	@Override
	public IDatastoreVersion commitTransaction() throws DatastoreTransactionException {
		Transaction t = current;
		if (t == null || !lock.isHeldByCurrentThread()) {
			throw new DatastoreTransactionException("No transaction to commit in this thread");
		}
		try {
			// Stores never changed keep the base version's record maps.
			Map<String, Map<Object, Record>> data = t.base.getData();
			Map<String, List<RecordChange>> changes = new LinkedHashMap<>();
			for (Map.Entry<String, Map<Object, Record>> e : t.working.entrySet()) {
				// Read-only views are published; current is cleared below, so the working maps get
				// no further writes.
				data.put(e.getKey(), Collections.unmodifiableMap(e.getValue()));
				List<RecordChange> storeChanges = new ArrayList<>();
				for (Map.Entry<Object, Record> b : t.before.get(e.getKey()).entrySet()) {
					Record after = e.getValue().get(b.getKey());
					// A key whose before and after records are equal, or both null, is left out of
					// the changes.
					if (!Objects.equals(b.getValue(), after)) {
						storeChanges.add(new RecordChange(b.getKey(), b.getValue(), after));
					}
				}
				if (!storeChanges.isEmpty()) {
					changes.put(e.getKey(), storeChanges);
				}
			}
			IEpoch epoch = new Epoch(datastore.nextEpochId(), t.branch, false, System.currentTimeMillis(), null);
			DatastoreVersion version = new DatastoreVersion(datastore.getSchema(), epoch, t.branch, data);
			datastore.publish(version);
			// The selections are told only after publish.
			for (ContinuousCompositeSelection selection : datastore.getSelections()) {
				try {
					selection.publish(t.base, version, changes, t.info);
				} catch (RuntimeException ex) {
					LOGGER.log(Level.WARNING, "A selection failed to receive the commit of epoch " + version.getEpochId(), ex);
				}
			}
			return version;
		} finally {
			// Runs even when building or publishing throws. The lock is always released, and the
			// transaction's changes are dropped.
			current = null;
			lock.unlock();
		}
	}

	@Override
	public void rollbackTransaction() throws DatastoreTransactionException {
		Transaction t = current;
		if (t == null || !lock.isHeldByCurrentThread()) {
			throw new DatastoreTransactionException("No transaction to roll back in this thread");
		}
		// Dropping the transaction discards its working copies; the base version was never
		// changed.
		current = null;
		lock.unlock();
	}

}
