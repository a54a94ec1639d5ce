package com.selsaren.store.record;

/**
 * A record as the datastore stores it.
 *
 */
public interface IByteRecord extends IRecord {

}
