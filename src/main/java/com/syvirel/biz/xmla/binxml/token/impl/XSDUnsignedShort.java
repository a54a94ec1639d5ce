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
 * XSDUnsignedShort implementation
 */
public class XSDUnsignedShort implements IToken<Integer> {

	private final String key = "XSD-UNSIGNEDSHORT";
	/** String, hexadecimal identifier of the {@link XSDUnsignedShort} */
	private final String hexId = "89";
	/** value, integer identifier of the {@link XSDUnsignedShort} */
	private final int intId = BinXmlUtil.convertToInt(hexId);
	/** value, byte identifier of the {@link XSDUnsignedShort} */
	private final byte byteId = BinXmlUtil.convert(hexId);

	/**
	 * Decode a {@link XSDUnsignedShort} from an input stream
	 */
	@Override
	public void decode(InputStream in, ISaxWriter writer, IDecodingContext decodingContext) throws IOException {
		// Two bytes are read little-endian and reversed for BigInteger, which reads a big-endian
		// magnitude.
		byte[] buffer = new byte[2];
		new DataInputStream(in).readFully(buffer, 0, buffer.length);
		buffer = BinXmlUtil.reverse(buffer);
		// A positive signum keeps the value unsigned, e.g. bytes FF FF give 65535.
		int value = new BigInteger(1, buffer).intValue();
		writer.writeInteger(value);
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
	public Object key() {
		return key;
	}

	@Override
	public void encode(OutputStream out, Integer something, IEncodingContext decodingContext) throws IOException {
		// This token is decode-only; any attempt to encode fails at runtime.
		throw new QuartetRuntimeException("Encoding not supported for " + this);
	}

}
