/*
 * Handles the element start token. Decoding turns a QName dictionary position into a prefixed name
 * and opens it on the writer. Encoding writes the token id and the element's QName position. When
 * attributes exist, it then writes one Attribute token per name/value pair, followed by a single
 * EndAttributes token.
 */
package com.syvirel.biz.xmla.binxml.token.impl;

import com.selsaren.dic.IWritableDictionary;
import com.syvirel.biz.xmla.binxml.BinXmlConstants;
import com.syvirel.biz.xmla.binxml.BinXmlUtil;
import com.syvirel.biz.xmla.binxml.IDecodingContext;
import com.syvirel.biz.xmla.binxml.IEncodingContext;
import com.syvirel.biz.xmla.binxml.ISaxWriter;
import com.syvirel.biz.xmla.binxml.impl.ElementObject;
import com.syvirel.biz.xmla.binxml.token.IToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class Element implements IToken<ElementObject> {

	private final String key = "ELEMENT-TOKEN";
	private final String hexId = "F8";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);

	@Override
	public void decode(InputStream in, ISaxWriter writer,
			IDecodingContext decodingContext) throws IOException {
		int qname = BinXmlUtil.MultiByteInteger.fromMultiByte(in);
		long localQName = decodingContext.getQNameToken().readLong(qname);
		IWritableDictionary<String> nameToken = decodingContext.getNameToken();

		int prefix = BinXmlUtil.getPrefix(localQName);
		String prefixString = prefix == 0 ? "" : nameToken.read(prefix);

		int localName = BinXmlUtil.getLocalName(localQName);
		String localNameString = localName == 0 ? "" : nameToken.read(localName);
		// Unlike Attribute, the colon follows any non-empty prefix even when the local name is
		// empty.
		prefixString = !prefixString.isEmpty() ? prefixString + ":" : "";
		writer.startElement(prefixString + localNameString);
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
	public void encode(OutputStream out, ElementObject element,
			IEncodingContext decodingContext) throws IOException {

		out.write(byteId);

		// map returns the QName's position, adding it if absent; no QNameDef token is written
		// here.
		int indexOfQName = decodingContext.getQNameToken()
				.map(element.getQNameDef());

		out.write(BinXmlUtil.MultiByteInteger.toMultiByte(indexOfQName));

		String[] attributes = element.getAttributes();
		// A null or empty array writes no attribute tokens and no EndAttributes marker.
		if (attributes != null && attributes.length != 0) {

			IToken<String[]> attributeToken = BinXmlConstants.ATTRIBUTE_TK;

			for (int i = 0; i < attributes.length; i += 2) {
				// The flat array alternates names and values, so {"a","1","b","2"} yields two
				// Attribute tokens, for [a,1] and [b,2].
				attributeToken.encode(out, Arrays.copyOfRange(attributes, i, i
						+ 2), decodingContext);
			}

			IToken<Object> endAttributeToken = BinXmlConstants.END_ATTRIBUTES_TK;
			endAttributeToken.encode(out, null, null);
		}
	}
}
