package com.selsaren.index;

import com.selsaren.multiversion.IVersion;

/**
 * A version of a multi-version integer array: the values at one epoch.
 */
public interface IIntegerArrayVersion extends IIntegerArray, IVersion {

}
