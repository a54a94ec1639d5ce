package com.syvirel.biz.pivot.impl.jaxb;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * A JAXB adapter that converts an array of objects into an array of DTOs. Its
 * primary utility is to automatically convert Vectors into VectorDTOs before
 * serialization. WARNING: this adapter destroys the input array and converts
 * marshalled objects in-place. Handle it with care.
 * 
 * 
 */
public class GenericArrayAdapter extends XmlAdapter<GenericArrayAdapter.GenericArray, Object[]> {

	/**
	 * Wrapper that gives JAXB a bean with a property for an array it cannot bind directly.
	 */
	public static class GenericArray {

		/** Underlying object */
		protected Object[] underlying;

		/** Default constructor */
		public GenericArray() {

		}

		/**
		 * Constructor.
		 * @param underlying Object to encapsulate
		 */
		public GenericArray(Object[] underlying) {
			this.underlying = underlying;
		}

		/**
		 * @return the underlying
		 */
		public Object[] getUnderlying() {
			return underlying;
		}

		/**
		 * @param underlying the underlying to set
		 */
		public void setUnderlying(Object[] underlying) {
			this.underlying = underlying;
		}

	}

	@Override
	public GenericArray marshal(Object[] o) throws Exception {
		// A null array is wrapped as is, so unmarshal yields null back.
		if (o != null) {
			int l = o.length;
			for (int i = 0; i < l; i++) {
				// Each element is overwritten in the caller's array, so after marshalling the
				// caller sees DTOs in place of vectors.
				o[i] = GenericObjectAdapter.doMarshal(o[i]);
			}
		}
		return new GenericArray(o);
	}

	@Override
	public Object[] unmarshal(GenericArray o) throws Exception {
		// Elements are returned as read, so vectors come back as their DTO form rather than being
		// unwrapped.
		return o.getUnderlying();

	}

}
