package com.selsaren.chunk;

/**
 * Creates the chunks of a column.
 */
public interface IChunkFactory {

	/**
	 * @param capacity number of rows
	 * @return a new empty chunk
	 */
	IChunk<?> createChunk(int capacity);

}
