package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.syvirel.fwk.QuartetPluginValue;

import java.util.Objects;

/**
 * COPY: the aggregate is the last value given; removing the value the aggregate holds leaves it
 * empty.
 */
@QuartetPluginValue(intf = IAggregationFunction.class)
public class CopyFunction extends AAggregationFunction {

	/** The key of the function */
	public static final String KEY = "COPY";

	/** The function, for the static helpers */
	protected static final CopyFunction INSTANCE = new CopyFunction();

	/** Creates the function */
	public CopyFunction() {
		super(KEY);
	}

	/**
	 * @param dataType the data type of the copied values
	 * @return an aggregation copying values of that type
	 */
	public static IAggregation createAggregation(int dataType) {
		// Null field name; names are compared with Objects.equals, so equality still works.
		return INSTANCE.createAggregation(null, dataType);
	}

	@Override
	public IAggregation createAggregation(String fieldName, int inputDataType) {
		return new CopyAggregation(this, fieldName, inputDataType);
	}

	/**
	 * The copy of one field.
	 */
	protected static class CopyAggregation extends AAggregation {

		private static final long serialVersionUID = 1L;

		/**
		 * @param function the function
		 * @param fieldName the copied field
		 * @param dataType the data type of the values
		 */
		protected CopyAggregation(IAggregationFunction function, String fieldName, int dataType) {
			// Values are copied unchanged, so the input and aggregated types match.
			super(function, fieldName, dataType, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new CopyBinding(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new CopyBinding(source, destination);
		}
	}

	/**
	 * Copies values, boxed.
	 */
	public static class CopyBinding extends ABinding {

		/** The destination, when it can be read */
		protected final IArrayReader destinationReader;

		/**
		 * @param source the values
		 * @param destination where they are copied
		 */
		public CopyBinding(IArrayReader source, IArrayWriter destination) {
			super(source, destination);
			// Removal reads the current aggregate; with a write-only destination, disaggregate
			// does nothing.
			this.destinationReader = destination instanceof IArrayReader ? (IArrayReader) destination : null;
		}

		@Override
		public void copy(int from, int to) {
			// A null source row leaves the destination as it was, not cleared.
			if (!source.isNull(from)) {
				destination.write(to, source.read(from));
			}
		}

		@Override
		public void aggregate(int from, int to) {
			// Aggregating is copying: the last call wins, so call order decides the aggregate.
			copy(from, to);
		}

		@Override
		public void disaggregate(int from, int to) {
			// Only a value equal to the current aggregate clears it; removing a value since
			// overwritten changes nothing.
			if (!source.isNull(from) && destinationReader != null
					&& Objects.equals(destinationReader.read(to), source.read(from))) {
				destination.write(to, null);
			}
		}
	}
}
