/*
 * Closes an element: decoding reads no payload and calls endElement on the writer, and encoding
 * writes just the token id.
 */
package com.syvirel.biz.xmla.binxml.token.impl;

import com.syvirel.biz.xmla.binxml.BinXmlUtil;
import com.syvirel.biz.xmla.binxml.IDecodingContext;
import com.syvirel.biz.xmla.binxml.IEncodingContext;
import com.syvirel.biz.xmla.binxml.ISaxWriter;
import com.syvirel.biz.xmla.binxml.token.IToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EndElement implements IToken<Object> {

	private final String key = "ENDELEMENT-TOKEN";
	private final String hexId = "F7";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);

	@Override
	public void decode(InputStream in, ISaxWriter writer,
			IDecodingContext decodingContext) throws IOException {
		// No name is read, so each element token must be matched, in order, by one end token.
		writer.endElement();
	}
	
	@Override
	public void encode(OutputStream out, Object something, IEncodingContext decodingContext) throws IOException {
		// A single byte is written; the entry and context are unused, so callers may pass null.
		out.write(byteId);

	}

	@Override
	public int getIntId() {
		return this.intId;
	}

	@Override
	public byte getByteId() {
		return this.byteId;
	}

	@Override
	public Object key() {
		return this.key;
	}

}
