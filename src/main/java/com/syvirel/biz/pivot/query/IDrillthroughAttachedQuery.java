package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.fwk.query.IAttachedQuery;

import java.util.List;

/**
 * Drill-through {@link IAttachedQuery}.
 */
public interface IDrillthroughAttachedQuery extends IAttachedQuery<List<IDrillthroughRow>> {

}
