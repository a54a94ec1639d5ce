/*
 * Compresses a whole input stream into an output stream, one block at a time, with blocks no
 * larger than a maximum size set by the implementation.
 */
package com.syvirel.biz.xmla.compression;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ICompressor {

	public abstract void compress(InputStream dataIn, OutputStream dataOut) throws IOException;

	public abstract int getMaxDataBlockSize();
}
