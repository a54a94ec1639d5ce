/*
 * Marks the end of an element's attribute list; Element writes it once after its Attribute tokens.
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

public class EndAttributes implements IToken<Object> {

	private final String key = "ENDATTRIBUTES-TOKEN";
	private final String hexId = "F5";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);

	/**
	 * The marker has no payload and needs no writer call, since each attribute was already handed
	 * to the writer as it was decoded.
	 */
	@Override
	public void decode(InputStream in, ISaxWriter writer,
			IDecodingContext decodingContext) throws IOException {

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

	@Override
	public void encode(OutputStream out, Object something,
			IEncodingContext decodingContext) throws IOException {
		// Only the id byte is written; the entry and context are ignored and may be null.
		out.write(byteId);

	}

}
