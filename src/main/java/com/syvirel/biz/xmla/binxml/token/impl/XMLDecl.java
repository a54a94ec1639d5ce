package com.syvirel.biz.xmla.binxml.token.impl;

import com.syvirel.biz.xmla.binxml.BinXmlConstants;
import com.syvirel.biz.xmla.binxml.BinXmlUtil;
import com.syvirel.biz.xmla.binxml.IDecodingContext;
import com.syvirel.biz.xmla.binxml.IEncodingContext;
import com.syvirel.biz.xmla.binxml.ISaxWriter;
import com.syvirel.biz.xmla.binxml.token.IToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Token implementation for XMLDECL-TOKEN.
 */
public class XMLDecl implements IToken<Object>{

	private final String key = "XMLDECL-TOKEN";
	private final String hexId = "FE";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);
	private final String textData = "1.0";
	private final String encodingToken = "UTF-16";
	
	/**
	 * Ignore the values read.
	 */
	@Override
	public void decode(InputStream in, ISaxWriter writer, IDecodingContext decodingContext) throws IOException {
		// The version text is always present and is read and discarded.
		BinXmlUtil.getTextData(in);
		byte aByte = (byte) in.read();
		// The encoding text follows only when it is marked by the encoding token, so that byte is
		// checked first; without it, the byte read is already the standalone byte.
		if (BinXmlConstants.ENCODING_TK.getByteId() == aByte) {
			BinXmlUtil.getTextData(in);
			// The standalone byte is consumed so the stream lines up with the next token.
			in.read(); // standalone
		}
	}

	@Override
	public void encode(OutputStream out, Object value, IEncodingContext encodingContext) throws IOException {
		out.write(byteId);
			byte[] bytes = textData.getBytes("UTF-16LE");
			// The length is the count of UTF-16 code units, which is half the byte count, and only
			// its low byte is written; "1.0" gives 3.
			out.write(bytes.length/2);
			out.write(bytes);
			out.write(BinXmlConstants.ENCODING_TK.getByteId());
			bytes = encodingToken.getBytes("UTF-16LE");
			out.write(bytes.length/2);
			out.write(bytes);
			// A zero standalone byte, which decode consumes and ignores.
			out.write(0); // standalone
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
