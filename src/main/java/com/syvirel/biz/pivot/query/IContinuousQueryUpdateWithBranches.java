package com.syvirel.biz.pivot.query;

import com.selsaren.multiversion.IHeadInfo;
import com.syvirel.biz.pivot.IActivePivotVersion;

import java.util.Map;

/**
 * An update for a continuous query that was executed on several active pivots and thus has heads to indicate which pivot updates it.
 * 
 * @param <ResultType> the type of the query result.
 */
public interface IContinuousQueryUpdateWithBranches<ResultType> extends IVersionedContinuousQueryUpdate<ResultType> {

    /**
     * Gets the IDs of the heads used by the query as well as the last {@link IHeadInfo} coming from those heads.
     *
     * @return the heads IDs with their corresponding {@link IHeadInfo}, may be both empty or contain one or several elements, based on how many heads the query uses.
     */
    public Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads();
}
