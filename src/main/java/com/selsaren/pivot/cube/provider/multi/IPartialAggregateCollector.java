package com.selsaren.pivot.cube.provider.multi;

import com.selsaren.pivot.cube.provider.IGlobalAggregateCollector;

/**
 * A partial aggregate collector is able to retrieve its input partial aggregates in order to merge
 * them.
 *
 */
public interface IPartialAggregateCollector extends IGlobalAggregateCollector, IPartialProvider {}
