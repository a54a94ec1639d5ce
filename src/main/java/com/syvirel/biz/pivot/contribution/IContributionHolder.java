package com.syvirel.biz.pivot.contribution;

import com.selsaren.column.IColumnarTable;
import com.selsaren.dic.IPointList;

/**
 * Structure to store a pre-processed contributions or deletion records batch.
 *
 *
 */
public interface IContributionHolder {
	
	/**
	 * Default underlying store capacity (number of records that can be stored).
	 */
	public static final int DEFAULT_CAPACITY = 1024;
	

	/**
	 * @return the  partition id associated with this contribution holder
	 */
	int getPartitionId();
	
	/**
	 * @return the set of aggregation key points that will be updated thanks to this contribution holder
	 */
	IPointList getPoints();
	
	/**
	 * @return the store of pre-processed measures found in these contributions
	 */
	IColumnarTable getMeasureStore();
	
	/**
	 * Return cached classifications. Can contains levels only (no classification) when classification are not cached for the given hierarchy.
	 * <p>
	 * This array only contains hierarchies' levels not stored into the manager.
	 * 
	 * @param index the index of the classification in <code>getClassificationStore()</code>
	 *
	 * @return The full classification table. Rows are classifications, columns are span item (the hierarchies' levels).
	 */
	Object[][] getClassification(int index);
	
	

	/**
	 * @param index the index of the classification in <code>getClassificationStore()</code>
	 * @param pointIndex the index of the point that the level's value belongs to 
	 * @param levelIndex the index of the level in the hierarchy
	 *
	 * @return the extrapolated value of a specific level for a specific point if cache exists, or <code>null</code>.
	 */
	Object getClassification(int index, int pointIndex, int levelIndex);
	
	

	/**
	 * @return number of records associated to this contribution holder.
	 */
	int size();

}
