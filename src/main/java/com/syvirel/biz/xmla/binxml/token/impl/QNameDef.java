/*
 * Defines a qualified name as three name-dictionary indexes, namespace, prefix and local name,
 * packed into one long and kept in the context's QName dictionary. Encoding writes a definition
 * only the first time a value is seen. Decoding reads the parts in the same order and maps the
 * result, so that later tokens can refer to it by position.
 */
package com.syvirel.biz.xmla.binxml.token.impl;

import com.selsaren.dic.IWritableDictionary;
import com.syvirel.biz.xmla.binxml.BinXmlUtil;
import com.syvirel.biz.xmla.binxml.IDecodingContext;
import com.syvirel.biz.xmla.binxml.IEncodingContext;
import com.syvirel.biz.xmla.binxml.ISaxWriter;
import com.syvirel.biz.xmla.binxml.token.ILongToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class QNameDef implements ILongToken {

	private final String key = "QNAMEDEF-TOKEN";
	private final String hexId = "EF";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);

	@Override
	public void decode(InputStream in, ISaxWriter writer,
			IDecodingContext decodingContext) throws IOException {
		int nameSpaceURI = BinXmlUtil.MultiByteInteger.fromMultiByte(in);
		int prefix = BinXmlUtil.MultiByteInteger.fromMultiByte(in);
		int localName = BinXmlUtil.MultiByteInteger.fromMultiByte(in);
		// The parts are packed with the same createQNameDef the encoder uses, so both QName
		// dictionaries hold equal values.
		long qName = BinXmlUtil.createQNameDef(nameSpaceURI, prefix, localName);
		decodingContext.getQNameToken().map(qName);
	}

	@Override
	public void encode(OutputStream out, Long qName,
			IEncodingContext decodingContext) throws IOException {
		// A null Long throws a NullPointerException on unboxing.
		encodeLong(out, qName.longValue(), decodingContext);
	}

	@Override
	public int getIntId() {
		return this.intId;
	}

	@Override
	public byte getByteId() {
		return this.byteId;
	}

	@Override
	public Object key() {
		return this.key;
	}

	@Override
	public void encodeLong(OutputStream out, long qName,
			IEncodingContext decodingContext) throws IOException {
		IWritableDictionary.ILongDictionary nameQTokenMap = decodingContext
				.getQNameToken();
		// A position of -1 means the QName is absent; a known QName writes nothing, so repeated
		// references cost no bytes after the first.
		if (nameQTokenMap.getPosition(Long.valueOf(qName)) == -1) {
			nameQTokenMap.map(qName);
			// The parts follow the id in namespace, prefix, local-name order, each as a multi-byte
			// integer, matching decode.
			out.write(byteId);
			int component = BinXmlUtil.getUri(qName);
			out.write(BinXmlUtil.MultiByteInteger.toMultiByte(component));
			component = BinXmlUtil.getPrefix(qName);
			out.write(BinXmlUtil.MultiByteInteger.toMultiByte(component));
			component = BinXmlUtil.getLocalName(qName);
			out.write(BinXmlUtil.MultiByteInteger.toMultiByte(component));
		}
	}
}
