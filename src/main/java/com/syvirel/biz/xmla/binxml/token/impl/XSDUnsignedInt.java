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
 * Unsigned int implementation
 */
public class XSDUnsignedInt implements IToken<Integer> {
    private final String key = "XSD-UNSIGNEDINT";
    /** String, hexadecimal identifier of the {@link XSDUnsignedInt} */
    private final String hexId = "8A";
    /** value, integer identifier of the {@link XSDUnsignedInt} */
    private final int intId = BinXmlUtil.convertToInt(hexId);
    /** value, byte identifier of the {@link XSDUnsignedInt} */
    private final byte byteId = BinXmlUtil.convert(hexId);

    @Override
    public void decode(InputStream in, ISaxWriter writer, IDecodingContext decodingContext) throws IOException {
        // Four bytes are read and reversed because the stream holds the value little-endian while
        // BigInteger expects big-endian two's complement.
        byte[] buffer = new byte[4];
        new DataInputStream(in).readFully(buffer, 0, buffer.length);
        buffer = BinXmlUtil.reverse(buffer);
        // A positive signum keeps the value unsigned, e.g. bytes FF FF FF FF give 4294967295; it
        // is written as text since it may not fit an int.
        long value = new BigInteger(1, buffer).longValue();
        writer.writeString(Long.toString(value));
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
