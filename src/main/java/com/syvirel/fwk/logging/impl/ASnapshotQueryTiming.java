package com.syvirel.fwk.logging.impl;

/**
 * Timing base class for snapshot related aggregate queries(regular or MDX)
 *
 */
public abstract class ASnapshotQueryTiming extends ATiming {

}
