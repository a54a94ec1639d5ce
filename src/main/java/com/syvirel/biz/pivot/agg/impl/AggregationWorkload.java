package com.syvirel.biz.pivot.agg.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.concurrent.impl.ConcurrentStack;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.util.impl.UnsafeUtil;
import com.syvirel.biz.pivot.aggfun.IAggregateStoreBinding;

/**
 * Small helper class implementing a stack to pass from one thread to another
 * the list of row aggregation which should be performed on an {@link IAggregateStore}.
 *
 */
public class AggregationWorkload extends ConcurrentStack.ANode<AggregationWorkload>{

	/**
	 * Address of the list of row pairs to aggregate, each pair holding the source row id first and then
	 * the destination row id.
	 */
	protected long rowPairsAddr = 0;
	/** Maximum size of the workload */
	protected final int maxSize;
	/** Current size */
	protected int size = 0;

	/**
	 * Constructor
	 * @param maxSize maximum stack size
	 */
	public AggregationWorkload(int maxSize){
		this.maxSize = maxSize;
		// Each entry is one pair of 4-byte ints. The shift must match rowPairSize, because compute
		// walks this block in rowPairSize steps up to size << rowPairShift.
		this.rowPairsAddr = UnsafeUtil.allocateMemory(maxSize << rowPairShift);
	}

	/**
	 * Release this object's allocated memory
	 */
	protected void freeAllocatedMemory() {
		// rowPairsAddr is zeroed after freeing, so compute followed by finalize frees the block
		// only once.
		final long addr = this.rowPairsAddr;
		if(addr != 0){
			UnsafeUtil.freeMemory(addr);
			this.rowPairsAddr = 0;
		}
	}

	/**
	 * This only releases the block when compute was never called; otherwise rowPairsAddr is
	 * already 0.
	 */
	@Override
	protected void finalize() throws Throwable {
		freeAllocatedMemory();
		super.finalize();
	}

	/**
	 * Add an aggregation to the workload. A pair of row is given the first row will be aggregated to the second one.
	 * @param firstRow the source row
	 * @param secondRow the destination row
	 * @return true if this workload is full.
	 */
	public boolean aggregate(int firstRow, int secondRow){

		// Precondition: size < maxSize. The caller must stop adding once the previous call
		// returned true.
		final long rowOffset = rowPairsAddr + (size << rowPairShift);

		// Write the pair of rows to the memory block
		UnsafeUtil.putInt(rowOffset, firstRow);
		UnsafeUtil.putInt(rowOffset + intSize, secondRow);

		// Pre-increment, so the call that writes the last slot returns true. With maxSize 4, the
		// fourth call returns true.
		return ++size >= maxSize;
	}

	/**
	 * Allocate a buffer of the size of this workload and that can be passed to compute to hold all the data corresponding to rows aggregation.
	 * Warning: The same buffer can be used multiple times but cannot be shared between multiple thread.
	 * @param size capacity of the buffer
	 * @return an appropriately sized buffer
	 */
	public static final int[] allocateBuffer(final int size){
		// Two ints per pair, so 512 pairs need 1024 ints.
		return new int[size << 1];
	}

	/**
	 * Copy batched region to a pre-allocated buffer.
	 *
	 * @param rowPairs address of the row pairs
	 * @param length number of row pairs to copy
	 * @param buffer destination buffer
	 */
	protected static final void copyToBuffer(final long rowPairs, int length, final int[] buffer) {

		// Copy rows pairs to the given buffer
		UnsafeUtil.copyMemory(
				null, rowPairs,
				buffer, intArrayBase, length << rowPairShift);
	}

	/**
	 * Perform all the rows aggregations the binding. The object should not be used again after calling this method.
	 *
	 * @param binding an {@link IAggregateStoreBinding}
	 * @param buffer a temporary buffer that can hold at least twice this object's capacity (typically provided by the allocateBuffer method). The same buffer can be used on multiple calls to compute.
	 */
	public void compute(IAggregateStoreBinding binding, int[] buffer) {

		// Call at most once: freeAllocatedMemory at the end sets rowPairsAddr to 0.
		final long rowPairsAddr = this.rowPairsAddr;
		final int length = this.size;

		// Copy rows pairs to the given buffer
		copyToBuffer(rowPairsAddr, length, buffer);

		// Perform the batched aggregation
		binding.aggregate(buffer, length);

		// Release this object's memory
		freeAllocatedMemory();
	}


	/**
	 * Perform all the rows aggregations the binding. The object should not be used again after calling this method.
	 *
	 * @param storeBinding an {@link IAggregateStoreBinding}
	 * @param aggregates the destination aggregate store
	 * @param buffer a temporary buffer that can hold at least twice this object's capacity (typically provided by the allocateBuffer method). The same buffer can be used on multiple calls to compute.
	 */
	public void compute(IAggregateStoreBinding storeBinding, IAggregateStore aggregates, int[] buffer) {

		final long rowPairsAddr = this.rowPairsAddr;
		final int length = this.size;

		// End address, exclusive. With 8-byte pairs, 3 pairs end 24 bytes past rowPairsAddr.
		final long maxOffset = rowPairsAddr + (length << rowPairShift);

		IAggregationBinding[] bindings = storeBinding.getColumnBindings();
		boolean hasCopy = false;

		// The count column goes first and pair by pair, because count(destination) == 0 decides
		// copy versus aggregate for every other column.
		IAggregationBinding countBinding = bindings[aggregates.getCountColumnIndex()];

		// For each row pair
		for(long offset = rowPairsAddr ; offset < maxOffset ; offset+=rowPairSize){

			final int source = UnsafeUtil.getInt(offset);
			final int destination = UnsafeUtil.getInt(offset + intSize);

			// If the destination row doesn't exist in the aggregate store
			if(aggregates.capacity() <= destination || aggregates.count(destination) == 0){
				// Copy the source into the destination
				aggregates.ensureCapacity(destination + 1);
				// Copying the count makes count(destination) non-zero. A later pair with the same
				// destination in this workload therefore aggregates. The source is stored as
				// -source-1 so that row 0 becomes -1 and stays distinguishable from a non-negative
				// row.
				countBinding.copy(source, destination);
				hasCopy = true;
				// Save the copy operation in the row pair buffer
				UnsafeUtil.putInt(offset, - source - 1);
			}else{
				// Aggregate the source into the destination
				countBinding.aggregate(source, destination);
			}
		}

		// If any pair is a copy, the batched aggregate(buffer, length) cannot be used, so the
		// other columns replay the pairs one by one.
		if(hasCopy){
			for(int c=bindings.length-1;c>=0;c--){
				IAggregationBinding columnBinding = bindings[c];
				// The count column was already applied in the first pass.
				if(columnBinding != countBinding){
					for(long offset = rowPairsAddr ; offset < maxOffset ; offset+=rowPairSize){
						final int source = UnsafeUtil.getInt(offset);
						final int destination = UnsafeUtil.getInt(offset + intSize);
						// Negative means the first pass chose a copy for this pair.
						if(source < 0){
							// When a copy operation is needed, the source index has been replaced with its inverse minus 1.
							columnBinding.copy(- source - 1, destination);
						}else{
							// Otherwise we simply aggregate source into destination
							columnBinding.aggregate(source, destination);
						}
					}

				}
			}
		}else{
			// Copy rows pairs to the given buffer
			copyToBuffer(rowPairsAddr, length, buffer);

			// No copies: every pair is a plain aggregation, so each column takes the whole batch.
			// The buffer must hold 2 * length ints.
			for(int c=bindings.length-1;c>=0;c--){
				IAggregationBinding columnBinding = bindings[c];
				if(columnBinding != countBinding){
					columnBinding.aggregate(buffer, length);
				}
			}
		}

		// Release this object's memory
		freeAllocatedMemory();
	}

	/**
	 * Byte offset of element 0 in an int[], used as the destination offset when copying off-heap
	 * pairs into the buffer.
	 */
	protected static final int intArrayBase = UnsafeUtil.arrayBaseOffset(int[].class);

	protected static final int intSize = 4;
	/**
	 * 8 bytes per pair: source row, then destination row.
	 */
	protected static final int rowPairSize = intSize << 1;
	protected static final int rowPairShift = UnsafeUtil.getOrder(rowPairSize);
}
