package com.syvirel.biz.pivot.cellset;

/**
 * Buffered {@link ICellSetWriter cell set writer}.
 * It must be {@link #flush() flushed} to ensure that the cells are written.
 * 
 *
 * @see ICellSetWriter
 */
public interface IBufferedCellSetWriter extends ICellSetWriter {

	/** Flushes the buffer. */
	void flush();
}
