package com.selsaren.pivot.cube.provider.multi;

import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;

/**
 * A partial aggregate provider is capable of providing the aggregates for a certain subset of
 * locations along the cube hierarchies.
 *
 */
public interface IPartialAggregateProvider extends IPartialProvider {
  /**
   * Get the delegate {@link IMultiVersionGlobalAggregateProvider}
   *
   * @return the delegate {@link IMultiVersionGlobalAggregateProvider}
   */
  IMultiVersionGlobalAggregateProvider getDelegate();
}
