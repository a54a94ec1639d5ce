/*
 * Converts a SQL-BIGINT value between a Java long and eight stream bytes. decode reads exactly the
 * eight payload bytes, with no id byte, and hands the long to the ISaxWriter. encode writes the id
 * byte and then the eight value bytes, and both directions pass the bytes through
 * BinXmlUtil.reverse.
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

public class SQLBigInt implements IToken<Long> {
	private final String key = "SQL-BIGINT";
	private final String hexId = "08";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);

	@Override
	public void decode(InputStream in, ISaxWriter writer, IDecodingContext decodingContext) throws IOException {
		byte[] buffer = new byte[8];
		new DataInputStream(in).readFully(buffer, 0, buffer.length);
		buffer = BinXmlUtil.reverse(buffer);
		// BigInteger reads the array as big-endian two's complement, so eight bytes always fit a
		// long exactly and an all-FF array gives -1.
		long l = new BigInteger(buffer).longValue();
		writer.writeLong(l);
	}

	@Override
	public void encode(OutputStream out, Long d, IEncodingContext encodingContext) throws IOException {
		// A null Long fails here when it is unboxed for long2Byte.
		byte[] buffer = long2Byte(d);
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
	
    /**
     * Splits the long into eight bytes, most significant first; 258 becomes 00 00 00 00 00 00 01
     * 02.
     */
    private byte[] long2Byte(long data) {
        int j = 0;
        byte[] outData = new byte[8];
        outData[j++] = (byte)(data>>>56);
        outData[j++] = (byte)(data>>>48);
        outData[j++] = (byte)(data>>>40);
        outData[j++] = (byte)(data>>>32);
        outData[j++] = (byte)(data>>>24);
        outData[j++] = (byte)(data>>>16);
        outData[j++] = (byte)(data>>>8);
        outData[j++] = (byte)(data>>>0);
        return outData;
    }

}
