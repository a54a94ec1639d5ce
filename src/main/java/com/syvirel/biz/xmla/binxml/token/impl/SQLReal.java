/*
 * Converts a SQL-REAL value between a Java float and four stream bytes that hold its IEEE 754
 * single-precision bits. encode writes the id byte and then the bytes from float2Byte after
 * BinXmlUtil.reverse. decode reads four payload bytes with no id byte, applies the same reverse
 * step and reads a float.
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
 * <p>
 * Token implemention for SQL-REAL
 * </p>
 */
public class SQLReal implements IToken<Float> {
	private final String key = "SQL-REAL";
	private final String hexId = "03";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);

	@Override
	public void decode(InputStream in, ISaxWriter writer, IDecodingContext decodingContext) throws IOException {
		byte[] buffer = new byte[4];
		new DataInputStream(in).readFully(buffer, 0, buffer.length);
		buffer = BinXmlUtil.reverse(buffer);
		// ByteBuffer.wrap uses big-endian order by default, which is the order float2Byte lays the
		// bits out in before the reverse step.
		ByteBuffer b = ByteBuffer.wrap(buffer);
		float f = b.getFloat();
		writer.writeFloat(f);
	}

	@Override
	public void encode(OutputStream out, Float flt, IEncodingContext encodingContext) throws IOException {
		byte[] buffer = float2Byte(flt);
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
	 * Float to byte array conversion
	 * 
	 * @return float as byte array
	 */
	private static final byte[] float2Byte(float inData) {
		int j = 0;
		byte[] outData = new byte[4];
		// floatToIntBits collapses every NaN to one pattern; 1.0f becomes 3F 80 00 00.
		int data = Float.floatToIntBits(inData);
		outData[j++] = (byte) (data >>> 24);
		outData[j++] = (byte) (data >>> 16);
		outData[j++] = (byte) (data >>> 8);
		outData[j++] = (byte) (data >>> 0);
		return outData;
	}

}
