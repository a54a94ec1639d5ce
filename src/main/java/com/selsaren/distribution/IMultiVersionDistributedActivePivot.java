package com.selsaren.distribution;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;

/**
 * A multi-versioned cube that answers from the cubes of other applications instead of a
 * selection of its own datastore.
 */
public interface IMultiVersionDistributedActivePivot extends IMultiVersionActivePivot {

}
