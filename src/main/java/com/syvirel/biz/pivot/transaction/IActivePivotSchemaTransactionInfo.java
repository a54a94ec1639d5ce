package com.syvirel.biz.pivot.transaction;

import java.util.List;

/**
 * Transaction info.
 * 
 *
 */
public interface IActivePivotSchemaTransactionInfo extends ITransactionInfo {
	
	/**
	 * @return the number of added entities for this transaction on datastores.
	 */
	public int getContributionCount();
	
	/**
	 * @return the number of removed entities for this transaction on datastores.
	 */
	public int getRemovalCount();
	
	/**
	 * Returns the involved {@link IActivePivot} in this transaction (if an entity contribution is inserted or deleted).
	 * 
	 * @return The list of {@link IActivePivot}
	 */
	public List<IActivePivotTransactionInfo> getActivePivotsTransactionInfo();
}
