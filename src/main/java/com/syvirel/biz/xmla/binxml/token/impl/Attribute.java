/*
 * Handles the attribute token in both directions. Decoding turns a QName position into a prefixed
 * name for the writer. Encoding first emits any NameDef and QNameDef tokens the name needs, then
 * this token's id, the QName position and the value as an SQL NCHAR token.
 */
package com.syvirel.biz.xmla.binxml.token.impl;

import com.selsaren.dic.IWritableDictionary;
import com.syvirel.biz.xmla.binxml.BinXmlConstants;
import com.syvirel.biz.xmla.binxml.BinXmlUtil;
import com.syvirel.biz.xmla.binxml.IDecodingContext;
import com.syvirel.biz.xmla.binxml.IEncodingContext;
import com.syvirel.biz.xmla.binxml.ISaxWriter;
import com.syvirel.biz.xmla.binxml.token.ILongToken;
import com.syvirel.biz.xmla.binxml.token.IToken;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Attribute implements IToken<String[]> {

	private final String key = "ATTRIBUTE_TOKEN";
	private final String hexId = "F6";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);

	@Override
	public void decode(InputStream in, ISaxWriter writer,
			IDecodingContext decodingContext) throws IOException {
		// The stream holds a QName dictionary position, whose packed long holds name-dictionary
		// indexes for prefix and local name, with 0 meaning an empty part.
		int qname = BinXmlUtil.MultiByteInteger.fromMultiByte(in);
		IWritableDictionary.ILongDictionary qNameDictionary = decodingContext.getQNameToken();
		long localQName = qNameDictionary.readLong(qname);
		IWritableDictionary<String> nameToken = decodingContext.getNameToken();

		int prefixIndex = BinXmlUtil.getPrefix(localQName);
		String prefixString = prefixIndex == 0 ? "" : nameToken
				.read(prefixIndex);

		int localNameIndex = BinXmlUtil.getLocalName(localQName);
		String localName = localNameIndex == 0 ? "" : nameToken
				.read(localNameIndex);
		// The colon is added only when both prefix and local name are non-empty, so a lone prefix
		// is written bare.
		if (!localName.isEmpty()) {
			prefixString = !prefixString.isEmpty() ? prefixString + ":" : "";
		}

		writer.addAttribute(prefixString + localName);
	}

	@Override
	public void encode(OutputStream out, String entry[],
			IEncodingContext encodingContext) throws IOException {

		// The entry must be a name/value pair; any other length fails before any byte is written.
		if(entry.length!=2) {
			throw new QuartetRuntimeException("Length has to be equal to two but was "+ entry.length);
		}
		
		IToken<String> nameDefToken = BinXmlConstants.NAME_DEF_TK;
		IWritableDictionary<String> nameTokenDictionary = encodingContext
				.getNameToken();

		String key = entry[0];
		int keyIndex = 0;
		if (!key.isEmpty()) {
			int lastIndex = nameTokenDictionary.size();

			// map returns the name's index and adds the name if it is absent. An index at or past
			// the size taken before the call means the name is new, e.g. size 3 and index 3, so
			// its NameDef is written ahead of any reference.
			keyIndex = nameTokenDictionary.map(key);
			if (keyIndex >= lastIndex) {
				nameDefToken.encode(out, key, encodingContext);
			}
		}
		long qName;
		// Names containing xmlns go in the prefix slot, all others in the local-name slot; the
		// namespace part is always 0.
		if (key.contains("xmlns")) {
			qName = BinXmlUtil.createQNameDef(0, keyIndex, 0);
		} else {
			qName = BinXmlUtil.createQNameDef(0, 0, keyIndex);
		}

		ILongToken qNameDefToken = BinXmlConstants.Q_NAME_DEF_TK;
		qNameDefToken.encodeLong(out, qName, encodingContext);

		String value = entry[1];

		out.write(byteId);

		int indexOfQName = encodingContext
				.getQNameToken().getPosition(qName);
		
		if (indexOfQName == 0) {
			throw new QuartetRuntimeException(
					"Something went wrong Qname is not defined");
		}

		out.write(BinXmlUtil.MultiByteInteger.toMultiByte(indexOfQName));
		IToken<String> SQLNCharToken = BinXmlConstants.SQL_NCHAR_TK;
		SQLNCharToken.encode(out, value, null);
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

}
