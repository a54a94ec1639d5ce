package com.selsaren.vector.impl;

import com.selsaren.chunk.IAllocationSettings;

/**
 * Settings of the storage of vectors, which are allocated by blocks.
 */
public class Vectors {

	/** Default number of components in a block of vectors */
	public static final int DEFAULT_BLOCK_SIZE = 1 << 10;

	/**
	 * Default compaction limit: the blocks of vectors are compacted when the used fraction of
	 * their components falls below this ratio.
	 */
	public static final double COMPACTION_LIMIT = 0.5d;

	private Vectors() {}

	/**
	 * @param contentType the type of the components, as defined by com.selsaren.store.Types
	 * @return the default allocation settings of vectors of that component type
	 */
	public static IAllocationSettings getDefaultAllocationSettings(int contentType) {
		// Every component type gets 1024 components per block, compacted when fewer than 512 of
		// them are in use.
		return new VectorAllocationSettings(contentType, DEFAULT_BLOCK_SIZE, COMPACTION_LIMIT);
	}

	/**
	 * Allocation settings of vectors.
	 */
	public static class VectorAllocationSettings implements IAllocationSettings {

		/** Type of the components */
		protected final int contentType;

		/** Number of components in a block */
		protected final int blockSize;

		/** Used fraction of a block under which it is compacted */
		protected final double compactionLimit;

		/**
		 * Values are stored as given, without any check of the block size or the limit.
		 */
		public VectorAllocationSettings(int contentType, int blockSize, double compactionLimit) {
			this.contentType = contentType;
			this.blockSize = blockSize;
			this.compactionLimit = compactionLimit;
		}

		public int getContentType() {
			return contentType;
		}

		public int getBlockSize() {
			return blockSize;
		}

		public double getCompactionLimit() {
			return compactionLimit;
		}

		@Override
		public String toString() {
			return "VectorAllocationSettings [contentType=" + contentType + ", blockSize=" + blockSize + ", compactionLimit=" + compactionLimit + "]";
		}
	}

}
