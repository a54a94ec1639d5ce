/*
 * Decodes a SQL-NVARCHAR value: the text read by BinXmlUtil.getTextData, with no id byte in front,
 * goes straight to the ISaxWriter as a string. encode always throws, so this token only decodes.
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

/**
 * <p>
 * Token implementation for SQL-NVARCHAR.
 * </p>
 */
public class SQLNVarChar implements IToken<String> {
	private final String key = "SQL-VARCHAR";
	private final String hexId = "11";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);

	@Override
	public void decode(InputStream in, ISaxWriter writer, IDecodingContext decodingContext) throws IOException {
		// Reads text the same way SQLNChar.decode does, so both tokens yield identical strings
		// from identical payloads.
		final String textData = BinXmlUtil.getTextData(in);
		writer.writeString(textData);
	}

	@Override
	public void encode(OutputStream out, String value, IEncodingContext encodingContext) throws IOException {
		// Throws for every input, null included, before anything is written to out.
		throw new QuartetRuntimeException("Encoding not supported for " + this);
	}

	@Override
	public int getIntId() {
		return intId;
	}

	@Override
	public byte getByteId() {
		return byteId;
	}

	public Object key() {
		return key;
	}
}
