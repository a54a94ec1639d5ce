package com.selsaren.pivot.cube.provider;

import com.selsaren.multiversion.IVersion;

/**
 * Version of an aggregate provider. Exposes the materialization state of an aggregate provider for a specific epoch ID.
 */
public interface IAggregateProviderVersion extends IVersion, IAggregateProvider {

}
