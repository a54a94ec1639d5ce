package com.selsaren.pivot.agg.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.biz.pivot.aggfun.IAggregateStoreBinding;

/**
 * Combines the bindings of the columns of an aggregate store into one binding that copies,
 * aggregates or disaggregates whole rows.
 */
public class AggregateStoreBindingCompiler {

	/** Not instantiable. */
	protected AggregateStoreBindingCompiler() {
	}

	/**
	 * The binding of the rows of a store.
	 *
	 * @param store the store the bindings write into
	 * @param columnBindings the binding of each column
	 * @return the binding of the rows
	 */
	public static IAggregateStoreBinding getBinding(IAggregateStore store, IAggregationBinding[] columnBindings) {
		// Each call makes a new binding. The column binding array is kept as given, not copied.
		return new StoreBinding(store, columnBindings);
	}

	/** The binding of the rows of a store: each operation applies to every column binding. */
	protected static class StoreBinding implements IAggregateStoreBinding {

		/** The store the bindings write into. */
		protected final IAggregateStore store;

		/** The binding of each column. */
		protected final IAggregationBinding[] columnBindings;

		/**
		 * @param store the store the bindings write into
		 * @param columnBindings the binding of each column
		 */
		protected StoreBinding(IAggregateStore store, IAggregationBinding[] columnBindings) {
			this.store = store;
			this.columnBindings = columnBindings;
		}

		@Override
		public IAggregationBinding[] getColumnBindings() {
			return columnBindings;
		}

		@Override
		public void copy(int from, int to) {
			// Row `to` needs a capacity of to + 1. For to = 9 the store must hold 10 rows before
			// any column binding writes.
			store.ensureCapacity(to + 1);
			for (IAggregationBinding binding : columnBindings) {
				binding.copy(from, to);
			}
		}

		@Override
		public void copy(int[] mapping, int length) {
			// An empty mapping gives a largest target of -1, so a capacity of 0 is asked for.
			store.ensureCapacity(maxTarget(mapping, length) + 1);
			for (IAggregationBinding binding : columnBindings) {
				binding.copy(mapping, length);
			}
		}

		@Override
		public void aggregate(int from, int to) {
			store.ensureCapacity(to + 1);
			for (IAggregationBinding binding : columnBindings) {
				binding.aggregate(from, to);
			}
		}

		@Override
		public void aggregate(int[] mapping, int length) {
			store.ensureCapacity(maxTarget(mapping, length) + 1);
			for (IAggregationBinding binding : columnBindings) {
				binding.aggregate(mapping, length);
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			// Unlike copy and aggregate, no capacity is ensured before the column bindings run.
			for (IAggregationBinding binding : columnBindings) {
				binding.disaggregate(from, to);
			}
		}

		/** The largest target row of a mapping of (from, to) pairs. */
		private static int maxTarget(int[] mapping, int length) {
			int max = -1;
			for (int i = 0; i < length; i++) {
				// The mapping holds pairs side by side, with the source at 2i and the target at 2i
				// + 1. For example, {3, 7, 4, 2} with length 2 has targets 7 and 2, so the result
				// is 7.
				max = Math.max(max, mapping[(i << 1) + 1]);
			}
			return max;
		}
	}
}
