/*
 * Converts a SQL-FLOAT value between a Java double and eight stream bytes that hold its IEEE 754
 * bits. encode writes the id byte and then the eight bytes from double2Byte after
 * BinXmlUtil.reverse. decode reads the eight payload bytes without an id byte, applies the same
 * reverse step and reads them back as a double.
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
import java.nio.ByteBuffer;

/**
 * Token implemention for SQL-FLOAT
 */
public class SQLFloat implements IToken<Double> {
	private final String key = "SQL-FLOAT";
	private final String hexId = "04";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);

	@Override
	public void decode(InputStream in, ISaxWriter writer, IDecodingContext decodingContext) throws IOException {
		byte[] buffer = new byte[8];
		new DataInputStream(in).readFully(buffer, 0, buffer.length);
		buffer = BinXmlUtil.reverse(buffer);
		// ByteBuffer.wrap uses big-endian order by default, which matches the
		// most-significant-first layout that double2Byte produces.
		ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
		writer.writeDouble(byteBuffer.getDouble());
	}

	@Override
	public void encode(OutputStream out, Double d, IEncodingContext encodingContext) throws IOException {
		byte[] buffer = double2Byte(d);
		buffer = BinXmlUtil.reverse(buffer);
		out.write(byteId);
		out.write(buffer);
	}

	public Object key() {
		return key;
	}

	@Override
	public int getIntId() {
		return intId;
	}

	@Override
	public byte getByteId() {
		return byteId;
	}

	/**
	 * Double to byte array conversion
	 * 
	 * @param inData input double
	 * @return input double as byte array.
	 */
	private static final byte[] double2Byte(double inData) {
		int j = 0;
		byte[] outData = new byte[8];
		// doubleToLongBits maps every NaN to one canonical bit pattern, so NaN payloads are not
		// kept; 1.0 becomes 3F F0 00 00 00 00 00 00.
		long data = Double.doubleToLongBits(inData);
		outData[j++] = (byte) (data >>> 56);
		outData[j++] = (byte) (data >>> 48);
		outData[j++] = (byte) (data >>> 40);
		outData[j++] = (byte) (data >>> 32);
		outData[j++] = (byte) (data >>> 24);
		outData[j++] = (byte) (data >>> 16);
		outData[j++] = (byte) (data >>> 8);
		outData[j++] = (byte) (data >>> 0);
		return outData;
	}

}
