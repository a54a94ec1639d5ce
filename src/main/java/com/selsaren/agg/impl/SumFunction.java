package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.Types;
import com.syvirel.fwk.QuartetPluginValue;

/**
 * SUM: the aggregate is the sum of the values; removing a value subtracts it. Integer values are
 * summed as longs, other values as doubles.
 */
@QuartetPluginValue(intf = IAggregationFunction.class)
public class SumFunction extends AAggregationFunction {

	/** The key of the function */
	public static final String KEY = "SUM";

	/** Creates the function */
	public SumFunction() {
		super(KEY);
	}

	/**
	 * @param inputDataType a data type
	 * @return the data type its sums are stored in
	 */
	protected static int sumType(int inputDataType) {
		// int and long are summed as long; every other data type maps to double.
		return inputDataType == Types.TYPE_INT || inputDataType == Types.TYPE_LONG ? Types.TYPE_LONG : Types.TYPE_DOUBLE;
	}

	@Override
	public IAggregation createAggregation(String fieldName, int inputDataType) {
		return new SumAggregation(this, fieldName, inputDataType);
	}

	/**
	 * The sum of one field.
	 */
	protected static class SumAggregation extends AAggregation {

		private static final long serialVersionUID = 1L;

		/**
		 * @param function the function
		 * @param fieldName the summed field
		 * @param inputDataType the data type of the values
		 */
		protected SumAggregation(IAggregationFunction function, String fieldName, int inputDataType) {
			super(function, fieldName, inputDataType, sumType(inputDataType));
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			// Adding a value and merging a sum are the same addition, so one binding serves both.
			return bindAggregates(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			// The choice follows the aggregated type, so int input goes through readLong.
			return aggregatedDataType == Types.TYPE_LONG
					? new SumBindingLong(source, destination)
					: new SumBindingDouble(source, destination);
		}
	}

	/**
	 * Sums as longs.
	 */
	public static class SumBindingLong extends ABinding {

		/**
		 * @param source the values
		 * @param destination the sums
		 */
		public SumBindingLong(IArrayReader source, IArrayWriter destination) {
			super(source, destination);
		}

		@Override
		public void copy(int from, int to) {
			// A null source row is skipped: copy leaves the previous sum, not zero.
			if (!source.isNull(from)) {
				destination.writeLong(to, source.readLong(from));
			}
		}

		@Override
		public void aggregate(int from, int to) {
			if (!source.isNull(from)) {
				destination.addLong(to, source.readLong(from));
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			if (!source.isNull(from)) {
				destination.addLong(to, -source.readLong(from));
			}
		}
	}

	/**
	 * Sums as doubles.
	 */
	public static class SumBindingDouble extends ABinding {

		/**
		 * @param source the values
		 * @param destination the sums
		 */
		public SumBindingDouble(IArrayReader source, IArrayWriter destination) {
			super(source, destination);
		}

		@Override
		public void copy(int from, int to) {
			if (!source.isNull(from)) {
				destination.writeDouble(to, source.readDouble(from));
			}
		}

		@Override
		public void aggregate(int from, int to) {
			if (!source.isNull(from)) {
				destination.addDouble(to, source.readDouble(from));
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			if (!source.isNull(from)) {
				// Double removal is not exact: 0.1 + 0.2 - 0.2 gives 0.10000000000000003, not 0.1.
				destination.addDouble(to, -source.readDouble(from));
			}
		}
	}
}
