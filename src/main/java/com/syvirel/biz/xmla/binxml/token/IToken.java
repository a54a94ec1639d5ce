/*
 * Contract for one binary XML token: decode reads its payload and drives an ISaxWriter, encode
 * writes an entry of type K, and the ids and key identify it.
 */
package com.syvirel.biz.xmla.binxml.token;

import com.syvirel.biz.xmla.binxml.IDecodingContext;
import com.syvirel.biz.xmla.binxml.IEncodingContext;
import com.syvirel.biz.xmla.binxml.ISaxWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IToken<K> {

	public void decode(InputStream in, ISaxWriter writer, IDecodingContext decodingContext) throws IOException;

	public int getIntId();

	public byte getByteId();

	public Object key();

	public void encode(OutputStream out, K entry, IEncodingContext encodingContext) throws IOException;

}
