/*
 * Converts a SQL-NCHAR value between a Java String and its stream form, and hands the text layout
 * to BinXmlUtil in both directions. encode writes the id byte and then the text through
 * BinXmlUtil.writeText. decode reads the text with BinXmlUtil.getTextData, with no id byte, and
 * passes it to the ISaxWriter.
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

/**
 * <p>
 * Token implementation for SQL-NCHAR.
 * </p>
 */
public class SQLNChar implements IToken<String> {
	private final String key = "SQL-NCHAR";
	private final String hexId = "0E";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);

	@Override
	public void decode(InputStream in, ISaxWriter writer, IDecodingContext decodingContext) throws IOException {
		final String textData = BinXmlUtil.getTextData(in);
		writer.writeString(textData);
	}

	@Override
	public void encode(OutputStream out, String textData, IEncodingContext encodingContext) throws IOException {
		out.write(byteId);
		// decode consumes only what getTextData reads, so whatever writeText emits after the id
		// byte must be in the form getTextData parses.
		BinXmlUtil.writeText(out, textData);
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
