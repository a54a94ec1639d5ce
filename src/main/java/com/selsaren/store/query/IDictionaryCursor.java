package com.selsaren.store.query;

/**
 * A cursor whose records hold the values themselves, not their dictionary positions.
 *
 */
public interface IDictionaryCursor extends ICursor {

}
