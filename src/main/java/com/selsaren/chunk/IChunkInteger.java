package com.selsaren.chunk;

/**
 * A chunk of int values.
 */
public interface IChunkInteger extends IChunk<Integer> {

}
