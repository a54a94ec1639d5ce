package com.selsaren.pivot.cube.provider.multi;

import com.selsaren.pivot.cube.provider.IAggregateProviderVersion;

/**
 * A partial aggregate provider version is capable of providing the aggregates for a certain subset
 * of locations along the cube hierarchies.
 *
 */
public interface IPartialProviderVersion extends IPartialProvider {
  /**
   * Get the delegate {@link IAggregateProviderVersion}
   *
   * @return the delegate {@link IAggregateProviderVersion}
   */
  IAggregateProviderVersion getDelegate();
}
