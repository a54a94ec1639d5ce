package com.syvirel.biz.pivot.transaction;

/**
 * Interface for accumulating {@link IActivePivotTransactionInfo}.
 *
 */
public interface ICompositeActivePivotTransactionInfo
		extends
			IActivePivotTransactionInfo {
	
	/**
	 * Adds a {@link IActivePivotTransactionInfo} to the composite.
	 * <p>
	 * Not thread safe.
	 * 
	 * @param transactionInfo a not <code>null</code> {@link IActivePivotTransactionInfo} referencing an epoch currently absent from this.
	 */
	public void addInfo(IActivePivotTransactionInfo transactionInfo);
	
	
	/**
	 * @return Once call, will not accept any new object.
	 * <p>
	 * Not thread safe.
	 */
	public IActivePivotTransactionInfo complete();
	
	/**
	 * @return <code>true</code> if no transaction info was registered.
	 */
	public boolean isEmpty();
	
	/**
	 * Returns the count of uniquely recorded transaction infos.
	 * <p>
	 * Not thread safe.
	 * 
	 * @return the count of  uniquely recorded transaction infos.
	 */
	public int getSize();
	
	/**
	 * Get the time when the first info is added.
	 * <p>
	 * Not thread safe.
	 * @return the time when the first info is added
	 */
	public long getFirstInfoAddTime();
	
	/**
	 * Returns the id of the latest epoch recorded in {@link #addInfo(IActivePivotTransactionInfo)}.
	 * <p>
	 * Not thread safe.
	 * 
	 * @return -1 if no epoch was recorded.
	 */
	public long getLatestEpochId();
	
	/**
	 * Returns all ids of the epochs recorded in {@link #addInfo(IActivePivotTransactionInfo)}.
	 * <p>
	 * Not thread safe.
	 * 
	 * @return an empty array when no epoch was recorded.
	 */
	public long[] getAllEpochIds();
}
