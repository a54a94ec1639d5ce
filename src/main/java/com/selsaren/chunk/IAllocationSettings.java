package com.selsaren.chunk;

/**
 * Settings of the allocation of the values of a column, for the types whose values are
 * allocated apart from the chunks (vectors).
 */
public interface IAllocationSettings {

}
