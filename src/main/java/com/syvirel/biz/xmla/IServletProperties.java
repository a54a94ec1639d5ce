/*
 * Read-only servlet settings: response content type, character encoding, and flags for compression
 * and binary output.
 */
package com.syvirel.biz.xmla;

public interface IServletProperties {

	boolean getInMemoryCompression();

	String getResponseContentType();

	String getCharEncoding();

	boolean isBinaryEnabled();

	boolean isCompressedEnabled();

}
