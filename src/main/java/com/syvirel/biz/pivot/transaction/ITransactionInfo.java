package com.syvirel.biz.pivot.transaction;

import com.selsaren.multiversion.IEpoch;

import java.util.Properties;

/**
 * <p>
 * Object containing transaction data.
 * </p>
 * 
 * 
 */
public interface ITransactionInfo {

	/**
	 * Returns this transaction ID.
	 * 
	 * @return unique transaction ID
	 */
	public long getId();

	/**
	 * Returns the epoch referred to by this transaction.
	 * 
	 * @return the corresponding epoch.
	 */
	public IEpoch getEpoch();

	/**
	 * @return Returns the properties associated to this transaction.
	 */
	public Properties getProperties();

}
