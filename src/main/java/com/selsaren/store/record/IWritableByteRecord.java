package com.selsaren.store.record;

/**
 * A datastore record whose fields can be written.
 *
 */
public interface IWritableByteRecord extends IWritableRecord, IByteRecord {

}
