package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Function;

/**
 * Reads descriptions that import other resources: each import is read in turn (and its own
 * imports), then handed to the description that waits for it.
 */
public class DescriptionUtil {

	/** Not instantiable. */
	protected DescriptionUtil() {
	}

	/**
	 * Reads a resource and resolves all its imports.
	 *
	 * @param resource the name of the resource
	 * @param deserializer reads a resource by its name
	 * @return the object read, with its imports resolved
	 * @throws QuartetRuntimeException when a resource imports itself, directly or not
	 */
	public static Object resolve(String resource, Function<String, Object> deserializer) {
		return resolve(resource, deserializer, new ArrayDeque<String>());
	}

	/**
	 * Reads a resource and resolves its imports, remembering the resources being read.
	 *
	 * @param resource the name of the resource
	 * @param deserializer reads a resource by its name
	 * @param path the resources being read
	 * @return the object read
	 */
	protected static Object resolve(String resource, Function<String, Object> deserializer, Deque<String> path) {
		// Reading an import that is already on the path would recurse without end. For example, if
		// a imports b and b imports a, reading a fails with the path [b, a]; the path lists the
		// newest resource first.
		if (path.contains(resource)) {
			throw new QuartetRuntimeException("The resource " + resource + " imports itself through " + path + ".");
		}
		// The resource is pushed before its imports are read, so they can see it.
		path.push(resource);
		final Object read = deserializer.apply(resource);
		// An object that is not a description is returned as read.
		if (read instanceof IDescription) {
			for (IUnresolvedImport unresolved : ((IDescription) read).getUnresolvedImports()) {
				// The import is resolved fully, with its own imports, before it is handed to the
				// waiting description.
				unresolved.resolve(resolve(unresolved.getId(), deserializer, path));
			}
		}
		// The pop lets two sibling imports name the same resource without this counting as a
		// cycle.
		path.pop();
		return read;
	}
}
