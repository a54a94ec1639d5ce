package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.Types;

/**
 * Chunk of dictionarized values: it holds the positions of the values in a dictionary and reads
 * back the values themselves.
 *
 * @param <T> the type of the values
 */
public class ChunkDictionary<T> extends AWritableArray implements IChunk<T> {

	private static final long serialVersionUID = 1L;

	/** The dictionary of the values */
	protected final IDictionary<T> dictionary;

	/** The positions of the values in the dictionary */
	protected final IChunkInteger keys;

	/**
	 * @param dictionary the dictionary of the values
	 * @param keys the positions of the values in the dictionary
	 */
	public ChunkDictionary(IDictionary<T> dictionary, IChunkInteger keys) {
		this.dictionary = dictionary;
		this.keys = keys;
	}

	@Override
	public int getDataType() {
		return Types.TYPE_OBJECT;
	}

	@Override
	public T read(int row) {
		// A row the keys chunk marks as null reads as null before any key is looked at.
		if (keys.isNull(row)) {
			return null;
		}
		final int key = keys.readInt(row);
		// A negative key also reads as null.
		return key < 0 ? null : dictionary.read(key);
	}

	@Override
	public void write(int row, Object value) {
		// Writes store only positions already in the dictionary. A value missing from it is never
		// added; it throws instead.
		@SuppressWarnings("unchecked")
		final int key = dictionary.getPosition((T) value);
		if (key < 0) {
			throw new IllegalArgumentException("The value " + value + " is not in the dictionary");
		}
		keys.writeInt(row, key);
	}

	@Override
	public int getCapacity() {
		// The capacity is entirely that of the keys chunk.
		return keys.getCapacity();
	}

	@Override
	public int ensureCapacity(int minimumLength) {
		return keys.ensureCapacity(minimumLength);
	}
}
