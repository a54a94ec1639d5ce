package com.selsaren.store.record;

/**
 * A record whose fields can be written.
 *
 */
public interface IWritableRecord extends IRecord, IRecordAcceptor {

}
