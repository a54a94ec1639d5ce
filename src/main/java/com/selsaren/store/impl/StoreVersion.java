package com.selsaren.store.impl;

import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.record.impl.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A store at one version: its records by key. Never changed once the version is published.
 *
 */
public class StoreVersion implements IStoreVersion {

	protected final StoreMetadata metadata;
	protected final DatastoreVersion version;
	/** The records, by key */
	protected final Map<Object, Record> records;

	/** The records of each partition, computed on first use */
	protected volatile List<Record>[] partitions;
	/** Indexes of the records by the values of some fields, computed on first use */
	protected final Map<String, Map<List<Object>, Record>> indexes = new ConcurrentHashMap<>();

	public StoreVersion(StoreMetadata metadata, DatastoreVersion version, Map<Object, Record> records) {
		this.metadata = metadata;
		this.version = version;
		this.records = records;
	}

	@Override
	public IStoreMetadata getMetadata() {
		return metadata;
	}

	/** @return the metadata of the store */
	public StoreMetadata getStoreMetadata() {
		return metadata;
	}

	/** @return the version this store belongs to */
	public DatastoreVersion getVersion() {
		return version;
	}

	@Override
	public int getMaxPartitionId() {
		// A cardinality of 1 gives a max id of 0.
		return metadata.getPartitioning().getCardinality() - 1;
	}

	/** @return the number of records of the store at this version */
	public int size() {
		return records.size();
	}

	/** @return the records, by key */
	public Map<Object, Record> getRecords() {
		// A read-only view of the live map, not a copy.
		return Collections.unmodifiableMap(records);
	}

	/** @return all the records */
	public Collection<Record> getAllRecords() {
		return Collections.unmodifiableCollection(records.values());
	}

	/** @return the record with that key, null if none */
	public Record get(Object key) {
		return records.get(key);
	}

	@SuppressWarnings("unchecked")
	protected List<Record>[] partitions() {
		List<Record>[] p = partitions;
		if (p == null) {
			int n = metadata.getPartitioning().getCardinality();
			p = new List[n];
			for (int i = 0; i < n; i++) {
				p[i] = new ArrayList<>();
			}
			for (Record r : records.values()) {
				// getPartitionId must return 0 to cardinality minus one, or this throws
				// ArrayIndexOutOfBoundsException.
				p[metadata.getPartitioning().getPartitionId(r.getValues())].add(r);
			}
			partitions = p;
		}
		return p;
	}

	/** @return the records of a partition */
	public List<Record> getPartitionRecords(int partitionId) {
		// Only getPartition checks the range; an id out of range here throws
		// ArrayIndexOutOfBoundsException.
		return Collections.unmodifiableList(partitions()[partitionId]);
	}

	@Override
	public IStorePartitionVersion getPartition(int partitionId) {
		if (partitionId < 0 || partitionId > getMaxPartitionId()) {
			throw new IndexOutOfBoundsException("Store " + metadata.getName() + " has no partition " + partitionId);
		}
		return new StorePartitionVersion(this, partitionId);
	}

	/**
	 * Finds the record whose given fields hold given values.
	 *
	 * @param fields fields of this store
	 * @param values the values of another record
	 * @param valueFields the fields of the other record holding the values, one per field
	 * @return the first such record, null if none
	 */
	public Object[] lookup(int[] fields, Object[] values, int[] valueFields) {
		List<Object> wanted = new ArrayList<>(fields.length);
		for (int f : valueFields) {
			wanted.add(values[f]);
		}
		// Pairs fields[i] with valueFields[i]. With fields [2, 0], valueFields [0, 1] and values
		// [1, "a"], wanted is [1, "a"], which finds a record with field 2 = 1 and field 0 = "a".
		Record r = index(fields).get(wanted);
		return r == null ? null : r.getValues();
	}

	protected Map<List<Object>, Record> index(int[] fields) {
		// Arrays.toString names the index, so fields [2, 0] and [0, 2] build separate indexes.
		// computeIfAbsent builds each one once per store version.
		return indexes.computeIfAbsent(Arrays.toString(fields), k -> {
			Map<List<Object>, Record> idx = new HashMap<>();
			for (Record r : records.values()) {
				List<Object> key = new ArrayList<>(fields.length);
				for (int f : fields) {
					key.add(r.getValues()[f]);
				}
				// putIfAbsent keeps the first record per value list in record map order; later
				// records with the same values are never returned by lookup.
				idx.putIfAbsent(key, r);
			}
			return idx;
		});
	}

	@Override
	public String toString() {
		return "Store " + metadata.getName() + " at epoch " + version.getEpochId() + ": " + records.size() + " records";
	}

}
