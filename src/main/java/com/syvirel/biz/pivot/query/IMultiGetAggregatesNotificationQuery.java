package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.fwk.query.IQuery;

import java.util.List;

/**
 * Query that returns the list of {@link IMdxQuery} on which the client needs
 * to register for comparing its cache against the agents. {@link IMdxQuery}
 * created from the {@link #getChildrenGAQs() children GAQs} and the
 * {@link #getMdx() mdx expression} of this query.
 *
 * This query list all the children {@link IGetAggregatesQuery} that this query
 * covers since it's result can be inferred from them. It returns the epochs of
 * each queried {@link IMdxQuery} stored in an array indexed identically to the
 * list returned by {@link #getChildrenGAQs()}, plus the epoch of this
 * {@link IMdxQuery} for the last index of the array.
 * 
 */
public interface IMultiGetAggregatesNotificationQuery extends IQuery<int[]>{

	/** Plugin key */
	public static final String PLUGIN_KEY = "MULTI_GET_AGGREGATES";

	/**
	 * List of children {@link IGetAggregatesQuery} from which the result of this
	 * query could be inferred.
	 *
	 * @return list of children queries. Not null, may be empty.
	 */
	public List<IGetAggregatesContinuousQuery> getChildrenGAQs();

	/**
	 * On true, ask to this query whether there exists a N+1-nd member in comparing N
	 * members listening leases with {@link #getChildrenGAQs()}
	 *
	 * On false, ask to this query whether there exist some new results comparing the
	 * static previous list
	 *
	 * @return True if this query is able to detect tuple added or removed since the
	 * last {@link #getChildrenGAQs()} compare to children queries.
	 */
	public boolean listenNewOrRemovedMembers();

  /**
   * @return The mdx corresponding to this query
   */
  public String getMdx();

}
