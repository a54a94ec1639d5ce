package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;

import gnu.trove.map.TIntIntMap;

import java.util.Arrays;
import java.util.Objects;

/**
 * Partitioning by the hash of field values modulo a number of parts, one modulo per field. The
 * partition id combines the part of each field: the part of the first field varies fastest.
 *
 */
public class ModuloPartitioning implements IPartitioning {

	/** The partitioning fields */
	protected final int[] fields;
	/** The number of parts of each field */
	protected final int[] moduli;
	/** The weight of each field's part in the partition id */
	protected final int[] weights;
	/** The number of partitions */
	protected final int cardinality;

	/**
	 * @param fields the partitioning fields
	 * @param moduli the number of parts of each field
	 */
	public ModuloPartitioning(int[] fields, int[] moduli) {
		this.fields = fields;
		this.moduli = moduli;
		this.weights = new int[fields.length];
		int w = 1;
		for (int i = 0; i < fields.length; i++) {
			// A zero modulo would make part() divide by zero, and a negative one would give
			// negative parts.
			if (moduli[i] <= 0) {
				throw new IllegalArgumentException("The number of parts must be positive: " + moduli[i]);
			}
			// Mixed-radix weights. For moduli {4, 2}, the weights are {1, 4} and the cardinality
			// is 8.
			weights[i] = w;
			w *= moduli[i];
		}
		this.cardinality = w;
	}

	@Override
	public int[] getPartitioningFields() {
		return fields.clone();
	}

	/** @return the number of parts of each partitioning field */
	public int[] getModuli() {
		return moduli.clone();
	}

	@Override
	public int getCardinality() {
		return cardinality;
	}

	/** @return the part of a value for a number of parts */
	public static int part(Object value, int modulo) {
		int h = Objects.hashCode(value);
		// Folds the high half of the hash into the low half, so that small moduli also depend on
		// the high bits. Null values hash to 0, so they always get part 0. floorMod keeps the part
		// in [0, modulo) even for negative hashes.
		h ^= (h >>> 16);
		return Math.floorMod(h, modulo);
	}

	@Override
	public int getPartitionId(Object[] record) {
		int id = 0;
		for (int i = 0; i < fields.length; i++) {
			// Example with moduli {4, 2}: parts 3 and 1 give id 3 + 1 * 4 = 7.
			id += part(record[fields[i]], moduli[i]) * weights[i];
		}
		return id;
	}

	/** @return the part of the i-th field in a partition id */
	protected int component(int partitionId, int i) {
		// Inverse of getPartitionId. For id 7 with weights {1, 4} and moduli {4, 2}, this gives 7
		// % 4 = 3 for field 0 and (7 / 4) % 2 = 1 for field 1.
		return (partitionId / weights[i]) % moduli[i];
	}

	/**
	 * @return the position in the other partitioning of the field that gives the part of the
	 *         i-th field of this one, -1 if none does
	 */
	protected int findSource(int i, ModuloPartitioning other, TIntIntMap fieldMapping) {
		for (int j = 0; j < other.fields.length; j++) {
			// A null map or an absent key keeps the other partitioning's field index as it is.
			int mapped = fieldMapping != null && fieldMapping.containsKey(other.fields[j])
					? fieldMapping.get(other.fields[j]) : other.fields[j];
			// Both partitionings use part() on the same hash, and floorMod(h, 8) % 4 equals
			// floorMod(h, 4). So a finer modulo that is a multiple of this one fixes this field's
			// part.
			if (mapped == fields[i] && other.moduli[j] % moduli[i] == 0) {
				return j;
			}
		}
		return -1;
	}

	@Override
	public int getPartitionId(IPartitioning finerPartitioning, TIntIntMap fieldMapping, int finerPartitionId) {
		// One partition holds everything, whatever the finer partitioning is.
		if (fields.length == 0) {
			return 0;
		}
		if (!(finerPartitioning instanceof ModuloPartitioning)) {
			throw new IllegalArgumentException(this + " is not implied by " + finerPartitioning);
		}
		ModuloPartitioning finer = (ModuloPartitioning) finerPartitioning;
		int id = 0;
		for (int i = 0; i < fields.length; i++) {
			int j = findSource(i, finer, fieldMapping);
			if (j < 0) {
				throw new IllegalArgumentException(this + " is not implied by " + finerPartitioning);
			}
			// For example, part 5 of hash8 reduces to part 1 of hash4.
			id += (finer.component(finerPartitionId, j) % moduli[i]) * weights[i];
		}
		return id;
	}

	@Override
	public boolean isImpliedBy(IPartitioning other, TIntIntMap fieldMapping) {
		if (fields.length == 0) {
			return true;
		}
		if (!(other instanceof ModuloPartitioning)) {
			return false;
		}
		for (int i = 0; i < fields.length; i++) {
			if (findSource(i, (ModuloPartitioning) other, fieldMapping) < 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		// The comparison is order sensitive: hash4(a)|hash2(b) is not equal to hash2(b)|hash4(a),
		// even though both give the same partitions.
		return obj instanceof ModuloPartitioning && Arrays.equals(fields, ((ModuloPartitioning) obj).fields)
				&& Arrays.equals(moduli, ((ModuloPartitioning) obj).moduli);
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(fields) + Arrays.hashCode(moduli);
	}

	@Override
	public String toString() {
		if (fields.length == 0) {
			return "constant";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			// Same syntax as the parser, but with field indexes in place of names.
			sb.append(i == 0 ? "" : "|").append("hash").append(moduli[i]).append('(').append(fields[i]).append(')');
		}
		return sb.toString();
	}

}
