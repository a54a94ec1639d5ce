package com.selsaren.agg.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.column.impl.ChunkedColumn;
import com.selsaren.store.Types;

import org.junit.jupiter.api.Test;

/**
 * Aggregating then removing a value gives back the aggregate before it, and empty source rows
 * change nothing.
 */
public class AggregationFunctionTest {

	private static ChunkedColumn<Object> column(int type, Object... values) {
		final ChunkedColumn<Object> c = new ChunkedColumn<>(type, 4, true, null);
		for (int i = 0; i < values.length; i++) {
			c.write(i, values[i]);
		}
		return c;
	}

	@Test
	public void sumRemovalUndoesContribution() {
		final IAggregation sum = new SumFunction().createAggregation("qty", Types.TYPE_DOUBLE);
		final ChunkedColumn<Object> source = column(Types.TYPE_DOUBLE, 1.5, 2.0, null);
		final ChunkedColumn<?> aggregates = new ChunkedColumn<>(sum, 4, true, null);
		final IAggregationBinding b = sum.bindSource(source, aggregates);
		b.copy(0, 0);
		// The pairs are (source row, aggregate row) taken 2 at a time. Row 0 was copied in (1.5),
		// then row 1 (2.0) and the null row 2 are added, giving 3.5.
		b.aggregate(new int[] { 1, 0, 2, 0 }, 2);
		assertEquals(3.5, aggregates.readDouble(0));
		b.disaggregate(1, 0);
		// Removing the null row changes nothing. Removing row 1 leaves 1.5.
		b.disaggregate(2, 0);
		assertEquals(1.5, aggregates.readDouble(0));
		// Aggregate row 1 was never written, so it stays null.
		assertTrue(aggregates.isNull(1));
	}

	@Test
	public void countCountsRowsAndMergesCounts() {
		final IAggregation count = new CountFunction().createAggregation("id", Types.TYPE_OBJECT);
		final ChunkedColumn<Object> source = column(Types.TYPE_OBJECT, "a", "b");
		final ChunkedColumn<?> counts = new ChunkedColumn<>(count, 4, true, null);
		final IAggregationBinding b = count.bindSource(source, counts);
		b.copy(0, 0);
		b.aggregate(1, 0);
		b.disaggregate(0, 0);
		// Copying row 0 gives 1, adding row 1 gives 2, and removing row 0 gives 1.
		assertEquals(1L, counts.readLong(0));
		// Merging the aggregate at row 0 into the empty row 1 adds its count, 1, rather than
		// counting one row.
		count.bindAggregates(counts, counts).aggregate(0, 1);
		assertEquals(1L, counts.readLong(1));
	}
}
