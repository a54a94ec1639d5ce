package com.selsaren.store.query;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

/**
 * Iterates over the records of a query result.
 *
 */
public interface ICursor {

	/** @return true when a record remains after the current one */
	boolean hasNext();

	/**
	 * Moves to the next record.
	 *
	 * @return false when there is none
	 */
	boolean next();

	/** @return the current record */
	IRecordReader getRecord();

	/** @return the format of the records */
	IRecordFormat getRecordFormat();

	/** @return the name of a field of the records */
	String getName(int fieldIndex);

	/**
	 * Appends the next records, at most {@code maxCount}, to a block.
	 *
	 * @param block the block receiving the records
	 * @param rows receives the row of each appended record in the block
	 * @param maxCount the maximum number of records to append
	 * @return the number of records appended, 0 when the cursor is exhausted
	 */
	int transfer(IWritableRecordBlock<?> block, int[] rows, int maxCount);

}
