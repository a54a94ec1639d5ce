package com.selsaren.multiversion;

/**
 * The part of multi-versioned data that all its versions share, and that the versions read
 * through their epoch.
 */
public interface ITransactionalBase {

}
