/*
 * Converts an XSD-BOOLEAN value between a Java Boolean and a single stream byte, 1 for true and 0
 * for false. encode writes the id byte and then the value byte. decode reads one value byte, with
 * no id byte, and accepts only 0 or 1.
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
 * Token implementation for XSD-BOOLEAN.
 * </p>
 */
public class XSDBoolean implements IToken<Boolean> {
	private final String key = "XSD-BOOLEAN";
	private final String hexId = "86";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);

	@Override
	public void decode(InputStream in, ISaxWriter writer, IDecodingContext decodingContext) throws IOException {
		// At end of stream read returns -1, which casts to byte -1 and so falls into the error
		// branch instead of being read as a value.
		byte aByte = (byte) in.read();
		if (aByte == 0 || aByte == 1) {
			writer.writeBoolean(fromByteToBoolean(aByte));
		} else {
			throw new QuartetRuntimeException("Error this is not a boolean value");
		}
	}

	@Override
	public void encode(OutputStream out, Boolean b, IEncodingContext encodingContext) throws IOException {
		out.write(byteId);
		// A null Boolean throws here at booleanValue, after the id byte has already been written.
		out.write(fromBooleanToByte(b.booleanValue()));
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

	private boolean fromByteToBoolean(byte aByte) {
		return (aByte != 0);
	}

	private byte fromBooleanToByte(boolean b) {
		return (byte) (b ? 1 : 0);
	}
}
