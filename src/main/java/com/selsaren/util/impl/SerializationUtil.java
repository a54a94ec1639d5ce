package com.selsaren.util.impl;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;

/**
 * Helpers for {@link java.io.Externalizable} classes.
 */
public class SerializationUtil {

	private SerializationUtil() {}

	/**
	 * Writes a collection: its size (-1 for null) then each element, read back by
	 * {@link #readExternalCollection(ObjectInput, Collection)}.
	 *
	 * @param out the output
	 * @param collection the collection, may be null
	 */
	public static void writeExternalCollection(ObjectOutput out, Collection<?> collection) throws IOException {
		if (collection == null) {
			// -1 marks null, so an empty collection (size 0) reads back as empty, not null.
			out.writeInt(-1);
			return;
		}
		out.writeInt(collection.size());
		for (Object element : collection) {
			out.writeObject(element);
		}
	}

	/**
	 * Reads a collection written by {@link #writeExternalCollection(ObjectOutput, Collection)}.
	 *
	 * @param in the input
	 * @param collection the empty collection to fill
	 * @return the filled collection, null if a null collection was written
	 */
	@SuppressWarnings("unchecked")
	public static <C extends Collection<?>> C readExternalCollection(ObjectInput in, C collection) throws IOException, ClassNotFoundException {
		// Any negative size reads as null. Must be called at the same position in the stream as
		// the matching write.
		final int size = in.readInt();
		if (size < 0) {
			return null;
		}
		final Collection<Object> c = (Collection<Object>) collection;
		for (int i = 0; i < size; i++) {
			c.add(in.readObject());
		}
		return collection;
	}

}
