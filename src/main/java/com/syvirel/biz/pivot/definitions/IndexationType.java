package com.syvirel.biz.pivot.definitions;

/**
 * Types of possible indexation for a field.
 */
public class IndexationType {

	/**
	 * No indexation.
	 */
	public static final String NO_INDEXATION = "NONE";
	
	/**
	 * Index a column based on its values.
	 */
	public static final String DIRECT_INDEXATION = "DIRECT";
	
	/**
	 * Index a column based on the index of its values in a dictionary. This indexation is preferable for
	 * columns with a high pervasiveness (i.e. many rows may hold the same value).
	 * 
	 * <p>
	 * @see IDictionary
	 */
	public static final String DICTIONARY_INDEXATION = "DICTIONARY";
	
	/**
	 * Index a column based on the inverse index of its values in the dictionary. 
	 * This indexation is preferable for columns with high pervasiveness:
	 * a single data point is stored for values that exist in every row,
	 * a bitmap of n bits is stored for the other values (where n is the
	 * number of rows in the store).
	 * 
	 * <p>Columns that are indexed this way must always be set when inserting
	 * tuples via the {@link IActivePivotManager#addTuple(com.selsaren.store.transaction.ITransactionTuple)} or 
	 * {@link IActivePivotManager#addTuples(com.selsaren.store.IRecordSet)} methods.
	 * 
	 * <p><b>Important</b>: Using the <b>REVERT INDEXATION</b> implies these columns cannot be scoped at query-time.
	 * 
	 * <p>
	 * @see IReverseDictionary
	 */
	public static final String REVERT_INDEXATION = "REVERT";

}
