package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.binxml.ISaxWriter;
import com.syvirel.biz.xmla.binxml.impl.BinXmlSaxWriter;

import java.io.OutputStream;

/**
 * Writes an XMLA reply in a SOAP envelope, in binary XML.
 */
public class BinarySoapResponseMarshaller extends SoapResponseMarshaller {

	private static final long serialVersionUID = -8718713049858941536L;

	/** Content type of the binary XML replies */
	public static final String BINARY_TYPE = XmlaUtil.BINARY_XML_CONTENT_TYPE;

	@Override
	public String getType() {
		// Returns the XmlaUtil constant through BINARY_TYPE, so both names share one value.
		return BINARY_TYPE;
	}

	/**
	 * @return a binary XML writer, which starts the stream with its signature
	 */
	@Override
	protected ISaxWriter createWriter(OutputStream outputStream, String encoding) {
		// The encoding argument is not used; the binary writer is built from the stream alone.
		ISaxWriter writer = new BinXmlSaxWriter(outputStream);
		writer.startDocument();
		return writer;
	}

}
