package com.selsaren.store.impl;

/**
 * Statistics of a set of chunks: rows used, rows allocated, chunks, bytes.
 *
 */
public class ChunkSetStatistics {

	protected long size;
	protected long capacity;
	protected long chunkCount;
	protected long memoryFootprint;

	/**
	 * @param size the rows used
	 * @param capacity the rows allocated
	 * @param chunkCount the chunks
	 * @param memoryFootprint the bytes used
	 */
	public ChunkSetStatistics(long size, long capacity, long chunkCount, long memoryFootprint) {
		this.size = size;
		this.capacity = capacity;
		this.chunkCount = chunkCount;
		this.memoryFootprint = memoryFootprint;
	}

	/**
	 * Adds the statistics of another set of chunks to these.
	 *
	 * @return this
	 */
	public ChunkSetStatistics join(ChunkSetStatistics other) {
		// A null argument leaves these statistics unchanged. The sums go into this object, so
		// several joins can be chained.
		if (other != null) {
			size += other.size;
			capacity += other.capacity;
			chunkCount += other.chunkCount;
			memoryFootprint += other.memoryFootprint;
		}
		return this;
	}

	public long getSize() {
		return size;
	}

	public long getCapacity() {
		return capacity;
	}

	public long getChunkCount() {
		return chunkCount;
	}

	public long getMemoryFootprint() {
		return memoryFootprint;
	}

	/** @return the statistics in words */
	public String buildMessage() {
		// An empty capacity gives 0% instead of dividing by zero. For example, 50 rows used of 200
		// allocated gives 25.0%.
		double fill = capacity == 0 ? 0 : 100.0 * size / capacity;
		return String.format("%d rows used of %d allocated (%.1f%%) in %d chunks, %d bytes", size, capacity, fill, chunkCount, memoryFootprint);
	}

	@Override
	public String toString() {
		return buildMessage();
	}

}
