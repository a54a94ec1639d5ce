/*
 * Converts a SQL-INT value between a Java int and four stream bytes. encode writes the id byte
 * followed by the bytes from BinXmlUtil.intToByteArray after BinXmlUtil.reverse. decode reads the
 * four payload bytes with no id byte, reverses them and passes the int to the ISaxWriter.
 */
package com.syvirel.biz.xmla.binxml.token.impl;

import com.syvirel.biz.xmla.binxml.BinXmlUtil;
import com.syvirel.biz.xmla.binxml.IDecodingContext;
import com.syvirel.biz.xmla.binxml.IEncodingContext;
import com.syvirel.biz.xmla.binxml.ISaxWriter;
import com.syvirel.biz.xmla.binxml.token.IToken;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * <p>
 * Token implementation for SQL-INT.
 * </p>
 */
public class SQLInt implements IToken<Integer> {
	private final String key = "SQL-INT";
	private final String hexId = "02";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);

	@Override
	public void decode(InputStream in, ISaxWriter writer, IDecodingContext decodingContext) throws IOException {
		byte[] buffer = new byte[4];
		new DataInputStream(in).readFully(buffer, 0, buffer.length);
		buffer = BinXmlUtil.reverse(buffer);
		// BigInteger reads the array as big-endian two's complement, so FF FF FF FE yields -2 and
		// four bytes always fit an int.
		int integer = new BigInteger(buffer).intValue();
		writer.writeInteger(integer);
	}

	@Override
	public void encode(OutputStream out, Integer integer, IEncodingContext encodingContext) throws IOException {
		byte[] buffer = BinXmlUtil.intToByteArray(integer);
		buffer = BinXmlUtil.reverse(buffer);
		out.write(byteId);
		out.write(buffer);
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
