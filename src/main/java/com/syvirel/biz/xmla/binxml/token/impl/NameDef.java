/*
 * Defines a name for the context's name dictionary, whose indexes Attribute, Element and QNameDef
 * tokens refer to. Encoding writes the id and the text; decoding reads the text and appends it.
 */
package com.syvirel.biz.xmla.binxml.token.impl;

import com.selsaren.dic.IWritableDictionary;
import com.syvirel.biz.xmla.binxml.BinXmlUtil;
import com.syvirel.biz.xmla.binxml.IDecodingContext;
import com.syvirel.biz.xmla.binxml.IEncodingContext;
import com.syvirel.biz.xmla.binxml.ISaxWriter;
import com.syvirel.biz.xmla.binxml.token.IToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NameDef implements IToken<String> {

	private final String key = "NAMEDEF-TOKEN";
	private final String hexId = "F0";
	private final int intId = BinXmlUtil.convertToInt(hexId);
	private final byte byteId = BinXmlUtil.convert(hexId);
	
	@Override
	public void decode(InputStream in, ISaxWriter writer, IDecodingContext decodingContext) throws IOException {
		String textData = BinXmlUtil.getTextData(in);
		IWritableDictionary<String> nameTokenMap = decodingContext.getNameToken();
		// A name already present is not added twice, so it keeps the index it first got and
		// indexes on both sides stay aligned.
		if (nameTokenMap.getPosition(textData) == -1) {
			nameTokenMap.map(textData);
		}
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
	public void encode(OutputStream out, String textData,
			IEncodingContext decodingContext) throws IOException {
		// The dictionary is not touched here; Attribute maps the name itself before calling this.
		out.write(byteId);
		BinXmlUtil.writeText(out, textData);
	}
}
