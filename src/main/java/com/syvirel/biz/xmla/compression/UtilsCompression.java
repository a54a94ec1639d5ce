package com.syvirel.biz.xmla.compression;

/**
 * Helpers shared by the compression classes.
 */
public class UtilsCompression {

	/**
	 * Unboxes an array of bytes.
	 * 
	 * @param bytes
	 *            the boxed bytes, none null
	 * @return the primitive array with the same bytes in the same order
	 */
	public static byte[] convert(Byte[] bytes) {
		final byte[] result = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Auto-unboxing throws NullPointerException at the first null element, so the array
			// must hold none.
			result[i] = bytes[i];
		}
		return result;
	}

}
