package com.selsaren.store.query.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.impl.DatastoreVersion;
import com.selsaren.store.impl.FieldPath;
import com.selsaren.store.impl.StoreMetadata;
import com.selsaren.store.impl.StorePartitionVersion;
import com.selsaren.store.impl.StoreVersion;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IPartitionedResultAcceptor;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.Record;
import com.selsaren.store.record.impl.RecordFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.function.Function;

/**
 * A record query whose fields and condition are resolved against the schema of a store.
 *
 */
public class CompiledQuery extends ACompiledTask implements ICompiledQuery {

	protected final IRecordQuery query;
	protected final StoreMetadata store;
	/** The returned fields */
	protected final FieldPath[] selected;
	/** The fields read by the condition, by name */
	protected final Map<String, FieldPath> conditionFields = new HashMap<>();
	/** The format of the returned records */
	protected final RecordFormat format;

	/**
	 * @param store the queried store
	 * @param query the query
	 * @throws IllegalArgumentException when a field of the query cannot be reached from the store
	 */
	public CompiledQuery(StoreMetadata store, IRecordQuery query) {
		this.query = query;
		this.store = store;
		List<String> fields = query.getSelectedFields();
		this.selected = new FieldPath[fields.size()];
		String[] names = new String[selected.length];
		int[] types = new int[selected.length];
		Object[] defaults = new Object[selected.length];
		// Each expression is resolved now, so an unreachable field fails when the query is
		// compiled. The returned format keeps the query's order and uses the expressions as field
		// names.
		for (int i = 0; i < selected.length; i++) {
			selected[i] = FieldPath.resolveOrFail(store, fields.get(i));
			names[i] = fields.get(i);
			types[i] = selected[i].getType();
			defaults[i] = selected[i].getDefault();
		}
		this.format = new RecordFormat(names, types, defaults);
		// The condition's fields are resolved once here, by name, so matching a record does no
		// schema lookup. A field named twice is resolved once.
		if (query.getCondition() != null) {
			for (String f : query.getCondition().getFields()) {
				conditionFields.put(f, FieldPath.resolveOrFail(store, f));
			}
		}
	}

	@Override
	public IRecordQuery getQuery() {
		return query;
	}

	/** @return the format of the returned records */
	public RecordFormat getRecordFormat() {
		return format;
	}

	/**
	 * @param version the version whose records references lead to
	 * @param values the values of a record of the store
	 * @return true when the record meets the condition
	 */
	public boolean matches(final DatastoreVersion version, final Object[] values) {
		ICondition condition = query.getCondition();
		// No condition keeps every record.
		if (condition == null) {
			return true;
		}
		// The condition calls this reader for each field it needs, going through the paths
		// resolved at construction.
		Function<String, Object> reader = field -> conditionFields.get(field).read(version, values);
		return condition.evaluate(reader);
	}

	/**
	 * @return the returned fields of a record
	 */
	public Record project(DatastoreVersion version, Object[] values) {
		// A fresh array per record, which the returned record keeps without a copy.
		Object[] out = new Object[selected.length];
		for (int i = 0; i < selected.length; i++) {
			out[i] = selected[i].read(version, values);
		}
		return new Record(format, out);
	}

	/**
	 * Collects the results of records, at most {@code limit} (negative: no maximum).
	 */
	protected void collect(DatastoreVersion version, Iterable<Record> records, List<IRecordReader> result, int limit) {
		for (Record r : records) {
			// The limit is checked before each record, so a limit of 0 returns nothing. When
			// several calls share one list, the limit bounds the total.
			if (limit >= 0 && result.size() >= limit) {
				return;
			}
			if (matches(version, r.getValues())) {
				result.add(project(version, r.getValues()));
			}
		}
	}

	@Override
	public ICursor run(IStorePartitionView partition) {
		StorePartitionVersion p = (StorePartitionVersion) partition;
		// Identity, not name: the partition must belong to the very metadata this query was
		// compiled against.
		if (p.getStoreVersion().getStoreMetadata() != store) {
			throw new IllegalArgumentException("The query on store " + store.getName() + " cannot run on " + partition);
		}
		List<IRecordReader> result = new ArrayList<>();
		// Here the limit applies to this partition alone.
		collect(p.getStoreVersion().getVersion(), p.getRecords(), result, query.getResultsLimit());
		return new ListCursor(format, result);
	}

	/**
	 * Runs the query on each partition of a store, giving each result to an acceptor, then
	 * completes the acceptor (exceptionally if a partition fails).
	 *
	 * @param completer the task this work belongs to
	 * @param storeVersion the store to query
	 * @param acceptor receives the results
	 */
	public void submit(CountedCompleter<?> completer, IStoreVersion storeVersion, IPartitionedResultAcceptor acceptor) {
		StoreVersion sv = (StoreVersion) storeVersion;
		try {
			// Partition ids run from 0 to getMaxPartitionId inclusive. The first failure skips the
			// remaining partitions; results already handed over stay with the acceptor.
			for (int p = 0; p <= sv.getMaxPartitionId(); p++) {
				acceptor.onResult(p, run(sv.getPartition(p)));
			}
			acceptor.complete();
		} catch (Throwable t) {
			acceptor.completeExceptionally(t);
		}
	}

	@Override
	public String describe() {
		return "Compiled " + query;
	}

}
