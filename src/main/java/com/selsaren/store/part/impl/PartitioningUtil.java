package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.record.IRecordFormat;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.hash.TIntHashSet;

/**
 * Utilities on partitionings.
 *
 */
public class PartitioningUtil {

	private PartitioningUtil() {}

	/**
	 * @param partitioning a partitioning
	 * @param fields some fields
	 * @return the partitioning that keeps only the parts of the given fields
	 */
	public static IPartitioning createSubPartitioning(IPartitioning partitioning, int[] fields) {
		// Only modulo partitionings expose per-field parts, so any other partitioning reduces to
		// one partition.
		if (!(partitioning instanceof ModuloPartitioning)) {
			return ConstantPartitioning.INSTANCE;
		}
		ModuloPartitioning p = (ModuloPartitioning) partitioning;
		TIntHashSet kept = new TIntHashSet(fields);
		TIntArrayList subFields = new TIntArrayList(), subModuli = new TIntArrayList();
		// Keeps the parent's field order and moduli, and ignores given fields the parent does not
		// use.
		for (int i = 0; i < p.fields.length; i++) {
			if (kept.contains(p.fields[i])) {
				subFields.add(p.fields[i]);
				subModuli.add(p.moduli[i]);
			}
		}
		if (subFields.isEmpty()) {
			return ConstantPartitioning.INSTANCE;
		}
		// With every field kept, the parent instance itself is returned.
		if (subFields.size() == p.fields.length) {
			return partitioning;
		}
		return new ModuloPartitioning(subFields.toArray(), subModuli.toArray());
	}

	/**
	 * @return the partitioning written with field names instead of field indexes
	 */
	public static String toHumanString(IPartitioning partitioning, IRecordFormat format) {
		// The constant partitioning prints as "constant".
		if (!(partitioning instanceof ModuloPartitioning) || partitioning.getPartitioningFields().length == 0) {
			return partitioning.toString();
		}
		ModuloPartitioning p = (ModuloPartitioning) partitioning;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p.fields.length; i++) {
			// Same syntax as the parser, so the result parses back on the same format.
			sb.append(i == 0 ? "" : "|").append("hash").append(p.moduli[i]).append('(')
					.append(format.getFieldName(p.fields[i])).append(')');
		}
		return sb.toString();
	}

	/**
	 * Maps the partitions of a partitioning onto the partitions of its sub-partitioning on some
	 * fields.
	 */
	public static class SubPartitioningFunction {

		protected final IPartitioning parentPartitioning;
		protected final IPartitioning childPartitioning;

		/**
		 * @param parentPartitioning the partitioning
		 * @param fields the fields kept by the sub-partitioning
		 */
		public SubPartitioningFunction(IPartitioning parentPartitioning, int[] fields) {
			this.parentPartitioning = parentPartitioning;
			this.childPartitioning = createSubPartitioning(parentPartitioning, fields);
		}

		/** @return the partitioning split */
		public IPartitioning getParentPartitioning() {
			return parentPartitioning;
		}

		/** @return the sub-partitioning */
		public IPartitioning getChildPartitioning() {
			return childPartitioning;
		}

		/**
		 * @param parentPartitionId a partition of the parent partitioning
		 * @return the partition of the sub-partitioning that holds it
		 */
		public int getSubPartitionId(int parentPartitionId) {
			// The child takes its fields and moduli from the parent, so each of its fields finds
			// itself as source. Example: parent hash4(0)|hash2(1) kept on {1} gives hash2(1), and
			// parent partition 7 maps to child partition 1.
			return childPartitioning.getPartitionId(parentPartitioning, null, parentPartitionId);
		}

		/**
		 * @param field a field
		 * @return true when each partition of the sub-partitioning holds a single value of the
		 *         field; hash parts group several values, so this holds for no field of a
		 *         modulo partitioning
		 */
		public boolean isPartitionedByValue(int field) {
			return false;
		}
	}

}
