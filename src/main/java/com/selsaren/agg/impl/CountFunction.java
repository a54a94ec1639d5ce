package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.Types;
import com.syvirel.fwk.QuartetPluginValue;

/**
 * COUNT: the aggregate is the number of input rows, whatever their values; removing a row
 * subtracts one. Counts are merged by summing them.
 */
@QuartetPluginValue(intf = IAggregationFunction.class)
public class CountFunction extends AAggregationFunction {

	/** The key of the function */
	public static final String KEY = "COUNT";

	/** Creates the function */
	public CountFunction() {
		super(KEY);
	}

	@Override
	public IAggregation createAggregation(String fieldName, int inputDataType) {
		return new CountAggregation(this, fieldName, inputDataType);
	}

	/**
	 * The count of one field.
	 */
	protected static class CountAggregation extends AAggregation {

		private static final long serialVersionUID = 1L;

		/**
		 * @param function the function
		 * @param fieldName the counted field
		 * @param inputDataType the data type of the values
		 */
		protected CountAggregation(IAggregationFunction function, String fieldName, int inputDataType) {
			// Counts are longs whatever the input type.
			super(function, fieldName, inputDataType, Types.TYPE_LONG);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new ABinding(source, destination) {

				@Override
				public void copy(int from, int to) {
					// The source is never read: even a row with a null value counts as one, unlike
					// SUM, which skips nulls.
					destination.writeLong(to, 1L);
				}

				@Override
				public void aggregate(int from, int to) {
					destination.addLong(to, 1L);
				}

				@Override
				public void disaggregate(int from, int to) {
					// Each removal subtracts one, with no check against zero.
					destination.addLong(to, -1L);
				}
			};
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			// Here the source holds counts, not values, so merging adds them as longs.
			return new SumFunction.SumBindingLong(source, destination);
		}
	}
}
