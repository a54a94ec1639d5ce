/*
 * Decodes a SQL-SMALLINT value from two payload bytes, read with no id byte, and passes it to the
 * ISaxWriter as an int. encode always throws, so this token only decodes.
 */
package com.syvirel.biz.xmla.binxml.token.impl;

import com.syvirel.biz.xmla.binxml.BinXmlUtil;
import com.syvirel.biz.xmla.binxml.IDecodingContext;
import com.syvirel.biz.xmla.binxml.IEncodingContext;
import com.syvirel.biz.xmla.binxml.ISaxWriter;
import com.syvirel.biz.xmla.binxml.token.IToken;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * <p>
 * Token implementation for SQL-SMALLINT.
 * </p>
 */

public class SQLSmallInt implements IToken<Integer> {
	private final String key = "SQL-SMALLINT";
	private final String hexId = "01";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);

	@Override
	public void decode(InputStream in, ISaxWriter writer, IDecodingContext decodingContext) throws IOException {
		byte[] buffer = new byte[2];
		// readFully throws EOFException if the stream ends before both bytes arrive.
		new DataInputStream(in).readFully(buffer, 0, buffer.length);
		// switch bytes
		buffer = BinXmlUtil.reverse(buffer);
		// BigInteger reads the two bytes as big-endian two's complement and sign-extends them, so
		// the result stays within -32768 to 32767; FF FE gives -2.
		int integer = new BigInteger(buffer).intValue();
		writer.writeInteger(integer);
	}

	@Override
	public int getIntId() {
		return intId;
	}

	@Override
	public byte getByteId() {
		return byteId;
	}

	@Override
	public void encode(OutputStream out, Integer value, IEncodingContext encodingContext) throws IOException {
		throw new QuartetRuntimeException("Encoding not supported for " + this);

	}

	public Object key() {
		return key;
	}
}
