package com.syvirel.biz.pivot;

/**
 * Interface for {@link IPivotInstance} data objects that may be merged into one another at the end
 * of multi-threaded live data loading transactions in order to optimize data storage.<br>
 * <p>
 * Such objects may be merged together and created in transactions before they are inserted (before they enter the
 * version chain).
 *
 */
public interface IMergeable<T> {

	/**
	 * Creates a new instance of the object, possibly inheriting metadata from <code>this</code> object in order to
	 * promote homogeneity between one object to the other.<br>
	 * <p>
	 * Implementation Note: When possible, the created object should only carry the metadata and not other data than
	 * <code>this</code> object.<br>
	 * Actually the indispensable fields of <code>this</code> object. When appropriate the returned object may be empty
	 * and in such cases should therefore rely on the merge method (see {@link #merge(boolean, Object)}) for memory
	 * accounting.
	 *
	 * @return a new instance built on metadata from <code>this</code> object
	 */
	T spawn();

	/**
	 * Merges the given object in <code>this</code> object. The merged object is discarded by the call, therefore there
	 * should be no reference to the merged object after the call.<br>
	 * <p>
	 * Implementation Note: When possible, the merging should take place without creating new objects, one exception is
	 * when the <code>this</code> object is not the owner of some internal state like generated aggregate providers or
	 * aliased datas. In such cases that state can be copied after proper memory accounting, with respect for the
	 * <code>memoryAccounted</code> flag.
	 *
	 * @param memoryAccounted indicates if internal immutable state can be safely copied from the merged object to
	 *        <code>this</code> object. Note for the memory accounting of <code>this</code> object if necessary, the
	 *        caller side is in charge of updating the total memory of all mergeable objects.
	 *
	 * @param mergedObject mergedObject the object to be merged in <code>this</code> object
	 * @throws MergeException if the objects cannot be merged
	 */
	void merge(boolean memoryAccounted, T mergedObject) throws MergeException;

}
