/*
 * Gives the encoding token only an identity: its id and key can be read, but both decoding and
 * encoding throw a QuartetRuntimeException, so any stream or call path that reaches this token
 * fails.
 */
package com.syvirel.biz.xmla.binxml.token.impl;

import com.syvirel.biz.xmla.binxml.BinXmlUtil;
import com.syvirel.biz.xmla.binxml.IDecodingContext;
import com.syvirel.biz.xmla.binxml.IEncodingContext;
import com.syvirel.biz.xmla.binxml.ISaxWriter;
import com.syvirel.biz.xmla.binxml.token.IToken;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EncodingToken implements IToken<Object> {
	private final String key = "ENCODING-TOKEN";
	private final String hexId = "FD";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);

	@Override
	public void decode(InputStream in, ISaxWriter writer,
			IDecodingContext decodingContext) throws IOException {
		// Throws before reading any payload bytes.
		throw new QuartetRuntimeException("not supported method");
	}

	@Override
	public void encode(OutputStream out, Object something,
			IEncodingContext decodingContext) throws IOException {
		// Throws before writing anything, not even the token id.
		throw new QuartetRuntimeException("not supported method");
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
