package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.serialization.ISerializer;
import com.syvirel.fwk.serialization.SerializerException;

import java.util.function.Function;

/**
 * Resolve a file or resource name into a deserialized Object implementation.
 */
public abstract class AResourceDeserializer implements Function<String, Object> {

	protected final ISerializer serializer;

	/** Builds a new resolver. */
	public AResourceDeserializer(ISerializer serializer) {
		this.serializer = serializer;
	}

	/**
	 * Resolve and deserialize an Object from the given resource name.
	 * 
	 * @param resourceName
	 *            name of the resource to deserialize
	 * @return the deserialized Object
	 * @exception QuartetRuntimeException
	 *                when the resource cannot be resolved
	 * @exception QuartetRuntimeException
	 *                when the resource cannot be deserialized
	 */
	@Override
	public Object apply(String resourceName) {
		try {

			Object strDesc = resolveResource(resourceName);

			// A null from resolveResource means the name was not found. This exception is not a
			// SerializerException, so it leaves without being wrapped.
			if (strDesc == null) { // If not found
				throw new QuartetRuntimeException("Cannot find description: " + resourceName);
			}

			// The resolved object is passed to the serializer unchanged.
			return serializer.deserialize(strDesc);

		} catch (SerializerException e) {
			// Wraps the failure with the cause, so callers only handle QuartetRuntimeException.
			throw new QuartetRuntimeException("Resource " + resourceName + " cannot be deserialized", e);
		}
	}

	/**
	 * Resolve a resource name into an Object.
	 * 
	 * @param resourceName
	 *            name of the resource to resolve
	 * @return the resolved object
	 */
	public abstract Object resolveResource(String resourceName);
}
