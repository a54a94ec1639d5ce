package com.selsaren.pivot.cube.provider;

/** Execution context that an aggregate provider may require at query time. */
public interface IAggregateProviderExecutionContext {

}
