/*
 * Decodes a SQL-MONEY value: eight payload bytes, with no id byte, are reversed, read as a signed
 * integer and scaled down by OFFSET before being written as a double. encode always throws, so
 * this token only decodes.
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
 * Token implementation for SQL-MONEY.
 * </p>
 */
public class SQLMoney implements IToken<Double> {
	/**
	 * Fixed scale of the stored integer: a raw value of 12345 decodes to 1.2345.
	 */
	private final static long OFFSET = 10000;

	private final String key = "SQL-MONEY";
	private final String hexId = "05";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);

	@Override
	public void decode(InputStream in, ISaxWriter writer, IDecodingContext decodingContext) throws IOException {
		byte[] buffer = new byte[8];
		new DataInputStream(in).readFully(buffer, 0, buffer.length);
		buffer = BinXmlUtil.reverse(buffer);
		// A double holds integers exactly only up to 2^53, so larger raw amounts are rounded
		// before the division.
		double d = new BigInteger(buffer).doubleValue();
		d = d / OFFSET;
		writer.writeDouble(d);
	}

	@Override
	public void encode(OutputStream out, Double value, IEncodingContext encodingContext) throws IOException {
		throw new QuartetRuntimeException("not supported " + SQLMoney.class);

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
