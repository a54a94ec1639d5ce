package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.fwk.query.IQuery;

import java.util.List;

/**
 * A Query that takes some {@link IContextValue} on an {@link IActivePivotVersion}'s context.
 *
 * @param <R> the type of value returned by this query.
 *
 */
public interface IContextualQuery<R> extends IQuery<R> {

    /**
     * Returns the {@link IContextValue} of this query.
     *
     * @return the list of {@link IContextValue}.
     */
    public List<? extends IContextValue> getContextValues();

}
