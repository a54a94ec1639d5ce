package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.ITimestamp;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.store.Types;
import com.syvirel.fwk.QuartetPluginValue;

import java.util.Date;

/**
 * TIMESTAMP: the aggregate is the latest timestamp of the rows; a removal is an update too, so
 * it also keeps the latest timestamp.
 */
@QuartetPluginValue(intf = IAggregationFunction.class)
public class TimestampFunction extends AAggregationFunction {

	/** The key of the function */
	public static final String KEY = "TIMESTAMP";

	/** Creates the function */
	public TimestampFunction() {
		super(KEY);
	}

	@Override
	public IAggregation createAggregation(String fieldName, int inputDataType) {
		return new TimestampAggregation(this, fieldName, inputDataType);
	}

	/**
	 * @param a a timestamp, may be null
	 * @param b a timestamp, may be null
	 * @return the later one
	 */
	protected static ITimestamp latest(ITimestamp a, ITimestamp b) {
		// A timestamp without a date counts as missing; when both are, b is returned, which may be
		// null.
		if (a == null || a.getDate() == null) {
			return b;
		}
		if (b == null || b.getDate() == null) {
			return a;
		}
		final Date da = a.getDate();
		// Strictly after: on equal dates, a, the current aggregate in the binding, is kept.
		return b.getDate().after(da) ? b : a;
	}

	/**
	 * The latest timestamp of one field.
	 */
	protected static class TimestampAggregation extends AAggregation {

		private static final long serialVersionUID = 1L;

		/**
		 * @param function the function
		 * @param fieldName the field
		 * @param inputDataType the data type of the values
		 */
		protected TimestampAggregation(IAggregationFunction function, String fieldName, int inputDataType) {
			// Aggregates are stored as objects holding ITimestamp instances.
			super(function, fieldName, inputDataType, Types.TYPE_OBJECT);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return bindAggregates(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			// Without a readable destination, aggregate just writes the latest value given.
			final IArrayReader current = destination instanceof IArrayReader ? (IArrayReader) destination : null;
			return new ABinding(source, destination) {

				@Override
				public void copy(int from, int to) {
					if (!source.isNull(from)) {
						destination.write(to, source.read(from));
					}
				}

				@Override
				public void aggregate(int from, int to) {
					if (!source.isNull(from)) {
						// Source rows must hold ITimestamp objects; anything else fails on this
						// cast.
						final ITimestamp value = (ITimestamp) source.read(from);
						destination.write(to, current == null ? value : latest((ITimestamp) current.read(to), value));
					}
				}

				@Override
				public void disaggregate(int from, int to) {
					// A removal is an update, so it keeps the latest timestamp; the aggregate
					// never goes back in time.
					aggregate(from, to);
				}
			};
		}
	}
}
