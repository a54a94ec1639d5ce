/*
 * Builds drillthrough rows from partitioned store query results and merges them into one paged
 * list. onResult turns each record of a partition cursor into a tuple, decoding dictionary-encoded
 * fields, and computes every drillthrough column on it, with optional formatting. Each partition's
 * rows go into a map sorted by partition id, guarded by a lock. Once all partitions have reported,
 * complete() joins them in ascending id order and applies the firstRow offset and maxRows limit,
 * or completeExceptionally() records a failure. getDrillthroughRows() then returns the merged rows
 * or rethrows that failure.
 */
package com.syvirel.biz.pivot.query.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.IFieldInformation;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IPartitionedResultAcceptor;
import com.selsaren.store.query.impl.EmptyResultCursor;
import com.selsaren.store.record.IRecordFormat;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.query.DrillthroughMaxRowsException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.format.IFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DrillthroughPartitionAcceptor implements IPartitionedResultAcceptor {
	public static final Logger LOGGER = Logger.getLogger(DrillthroughPartitionAcceptor.class.getName());

	protected static final int NO_ENTRY = -1;

	/** Interruption mask, applied on each tuple iteration. Only interruptions when {@code (n & INTERRUPTION_MASK == INTERRUPTION_MASK)}. */
	public static final int INTERRUPTION_MASK = 0x007F;

	/** Headers of the drillthrough columns */
	protected final IDrillthroughHeader[] drillthroughColumns;

	/** Formatters, one per column (may be null) */
	protected final IFormatter[] formatters;

	protected final int maxRows;
	protected final int firstRow;

	protected final IFieldInformation fieldInformations;

	protected final boolean checkMaxRows;

	protected final IDrillthroughProperties.DrillthroughBehavior dtBehavior;

	/**
	 * Creates an acceptor computing the given drillthrough columns from the partition results.
	 */
	public DrillthroughPartitionAcceptor(Collection<IDrillthroughHeader> headers, IFormatter[] formatters, int maxRows, int firstRow, boolean checkMaxRows, IFieldInformation fieldInformations, IDrillthroughProperties.DrillthroughBehavior dtBehavior) {

		drillthroughColumns = headers.toArray(new IDrillthroughHeader[0]);
		this.formatters = formatters;
		this.maxRows = maxRows;
		this.checkMaxRows = checkMaxRows;
		this.firstRow = firstRow;
		this.fieldInformations = fieldInformations;
		this.dtBehavior = dtBehavior;
	}

	/**
	 * Sorted by partition id so the merged output follows id order, whatever order partitions
	 * report in.
	 */
	protected final SortedMap<Integer, List<Object[]>> rowsByPartition = new TreeMap<>();

	protected Throwable exception;
	protected List<Object[]> mergedRows;

	@Override
	@SuppressWarnings("unchecked")
	public void onResult(int partitionId, ICursor partitionResult) {
		// Identity check against the shared empty cursor: such a partition gets no map entry and
		// adds no rows.
		if (partitionResult == EmptyResultCursor.EMPTY_RESULT_CURSOR) {
			return;
		}

		final List<Object[]> partitionRows = new ArrayList<>();

		// Initialize fields' dictionaries
		IDictionary<?>[] datastoreFieldDictionaries = new IDictionary[partitionResult.getRecordFormat().getFieldCount()];
		for (int i = 0; i < datastoreFieldDictionaries.length; ++i) {
			// Dictionaries are looked up by the cursor's field name and indexed by field position,
			// as DrillthroughUtils.tuple expects.
			datastoreFieldDictionaries[i] = (IDictionary<?>) fieldInformations.getFieldDictionaries().get(partitionResult.getName(i));
		}

		// Iterate on record cursor
		IInterruptor interruptor = null;
		int iteration = 0;
		while (partitionResult.next()) {
			// The increment happens after the test, so with a mask of 127 the check runs on the
			// 128th, 256th and later records. The interruptor is fetched once, on first use.
			if ((iteration++ & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
				// If we reach the iteration INTERRUPTION_MASK value, check interruption.
				if (interruptor == null) {
					interruptor = CancellationUtils.getCurrentInterruptor();
				}
				interruptor.checkInterruption();
			}

			final Object[] tuple = DrillthroughUtils.tuple(partitionResult.getRecord(), datastoreFieldDictionaries);

			// Build drillthrough record
			final Object[] drillthroughRow = new Object[drillthroughColumns.length];

			// Fill column values
			int i = 0;
			// Declared outside the try so the catch can name the column that failed.
			IDrillthroughColumn column = null;
			for (i = 0; i < drillthroughColumns.length; i++) {
				try {
					if (drillthroughColumns[i] == null || drillthroughColumns[i].getColumn() == null) {
						drillthroughRow[i] = IRecordFormat.GLOBAL_DEFAULT_OBJECT;
					} else {
						column = drillthroughColumns[i].getColumn();
						Object value = column.compute(tuple);
						if (formatters != null) {
							try {
								value = formatters[i].format(value);
							} catch (RuntimeException e) {
								// A formatting failure is wrapped here, then caught below and
								// handled like a compute failure, according to dtBehavior.
								throw new QuartetRuntimeException(e, "activepivot-core", "EXC_FORMATTING", new Object[] {formatters[i], value});
							}
						}
						drillthroughRow[i] = value;
					}
				} catch (final Exception e) {
					// WARN and SILENT fall through and put "ERROR" in the cell, so the row is
					// kept. THROW aborts the whole partition.
					switch (dtBehavior) {
					case WARN:
						LOGGER.log(Level.WARNING, "", e);
						break;
					case SILENT:
						break;
					case THROW:
						throw new QuartetRuntimeException("RuntimeException on column " + column + " on tuple " + Arrays.toString(tuple), e);
					default:
						throw new QuartetRuntimeException("Impossible behavior " + dtBehavior);
					}
					drillthroughRow[i] = "ERROR";
				}
			}

			partitionRows.add(drillthroughRow);
		}

		// TreeMap is not thread-safe, so the insert is locked in case partitions report from
		// several threads.
		synchronized (rowsByPartition) {
			rowsByPartition.put(partitionId, partitionRows);
		}
	}

	public void complete() throws DrillthroughMaxRowsException {
		final List<Object[]> rows = new ArrayList<>();
		// A firstRow of 0 or Integer.MAX_VALUE both mean starting from the first row.
		final int from = firstRow == 0 || firstRow == Integer.MAX_VALUE ? 0 : firstRow;

		for (List<Object[]> value : rowsByPartition.values()) {
			rows.addAll(value);

			// Checked after each partition is added. For example, with from=10 and maxRows=100,
			// the check fires once 110 rows are gathered.
			if(checkMaxRows && rows.size() - from >= maxRows) {
				throw new DrillthroughMaxRowsException(null, "activepivot-queries", "EXC_DRILLTHROUGH_MAX_REACHED", new Object[] {maxRows - 1});
			}

			// A maxRows of -1 means no limit. With from=10 and maxRows=100, if 130 rows are
			// gathered, rows 10 to 109 are kept and later partitions are never read.
			if (maxRows != -1 && rows.size() - from >= maxRows) {
				mergedRows = new ArrayList<>(rows.subList(from, Math.min(maxRows + from, rows.size())));
				return;
			}
		}

		if (from != 0) {
			// Math.min makes an offset past the end give an empty list rather than an exception.
			mergedRows = new ArrayList<>(rows.subList(Math.min(from, rows.size()), rows.size()));
			return;
		}

		mergedRows = rows;
	}

	public void completeExceptionally(final Throwable ex) {
		this.exception = ex;
	}

	/**
	 * Returns null if neither complete nor completeExceptionally has run.
	 */
	public List<Object[]> getDrillthroughRows() {
		if (exception != null) {
			throw new QuartetRuntimeException(exception);
		}
		return mergedRows;
	}
}
