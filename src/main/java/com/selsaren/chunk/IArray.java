package com.selsaren.chunk;

import java.io.Serializable;

/**
 * An array read and written by row.
 */
public interface IArray extends IArrayReader, IArrayWriter, Serializable {

}
