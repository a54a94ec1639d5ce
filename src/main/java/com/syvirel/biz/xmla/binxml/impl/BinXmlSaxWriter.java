package com.syvirel.biz.xmla.binxml.impl;

import com.syvirel.biz.xmla.binxml.BinXmlConstants;
import com.syvirel.biz.xmla.binxml.BinXmlUtil;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writer of binary XML: the stream starts with the signature and the encoding, then each name is
 * defined once (name and qualified name definitions) before the element and attribute tokens that
 * refer to it, and values are written as typed tokens.
 */
public class BinXmlSaxWriter extends ASaxWriter {

	/** The binary stream */
	protected final OutputStream out;

	/** The dictionaries of the stream */
	protected final BinXmlContext context = new BinXmlContext();

	/** Whether the signature and the encoding are written */
	protected boolean started = false;

	/**
	 * Constructor
	 * 
	 * @param out the stream the binary XML goes to
	 */
	public BinXmlSaxWriter(OutputStream out) {
		this.out = out;
	}

	/**
	 * Writes the signature and the encoding of the stream, once.
	 */
	@Override
	public void startDocument() {
		// Every startElement calls this, so the header comes before the first token even without
		// an explicit startDocument.
		if (!started) {
			started = true;
			try {
				out.write(BinXmlUtil.signatureByte);
				out.write(BinXmlUtil.encodingByte);
			} catch (IOException e) {
				throw new QuartetRuntimeException(e);
			}
		}
	}

	/**
	 * Maps a name, writing its definition when it is new.
	 * 
	 * @return the index of the name, 0 for an empty name
	 */
	protected int name(String name) throws IOException {
		if (name == null || name.isEmpty()) {
			return 0;
		}
		// An index at or past the size before mapping marks a name added by this call. Only then
		// is its definition written, so each name is defined once per stream.
		int size = context.getNameToken().size();
		int index = context.getNameToken().map(name);
		if (index >= size) {
			BinXmlConstants.NAME_DEF_TK.encode(out, name, context);
		}
		return index;
	}

	@Override
	public void startElement(String element, String... attributes) {
		startDocument();
		try {
			// The namespace declarations among the attributes are registered before the element's
			// prefix is looked up, so an element can use a prefix it declares itself.
			BinXmlUtil.fillURIMap(attributes, context);
			int colon = element.indexOf(':');
			String prefix = colon < 0 ? "" : element.substring(0, colon);
			String localName = colon < 0 ? element : element.substring(colon + 1);
			// A prefix with no declared uri gives null, and name maps null to 0.
			int uri = name(context.getURIMap().get(prefix));
			// Arguments are evaluated left to right. The definitions therefore reach the stream as
			// uri, prefix, then local name, all before the qualified name and element tokens.
			long qName = BinXmlUtil.createQNameDef(uri, name(prefix), name(localName));
			BinXmlConstants.Q_NAME_DEF_TK.encodeLong(out, qName, context);
			BinXmlConstants.ELEMENT_TK.encode(out, new ElementObject(qName, attributes), context);
		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	@Override
	public void endElement() {
		try {
			BinXmlConstants.END_ELEMENT.encode(out, null, context);
		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	@Override
	public void textElement(String element, String value) {
		startElement(element);
		// A null value gives an element with no text token between its start and end.
		if (value != null) {
			writeString(value);
		}
		endElement();
	}

	@Override
	public void element(String element, String... attributes) {
		startElement(element, attributes);
		endElement();
	}

	@Override
	public void writeString(String value) {
		try {
			BinXmlConstants.SQL_NCHAR_TK.encode(out, value, context);
		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	@Override
	public void writeDouble(double value) {
		try {
			BinXmlConstants.SQL_FLOAT_TK.encode(out, value, context);
		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	@Override
	public void writeFloat(float value) {
		try {
			BinXmlConstants.SQL_REAL_TK.encode(out, value, context);
		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	@Override
	public void writeDate(long value) {
		try {
			BinXmlConstants.SQL_DATETIME_TK.encode(out, value, context);
		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	@Override
	public void writeBoolean(boolean value) {
		try {
			BinXmlConstants.XSD_BOOLEAN_TK.encode(out, value, context);
		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	@Override
	public void writeLong(long value) {
		try {
			BinXmlConstants.SQL_BIGINT_TK.encode(out, value, context);
		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	@Override
	public void writeInteger(int value) {
		try {
			BinXmlConstants.SQL_INT_TK.encode(out, value, context);
		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	@Override
	public void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	/**
	 * Attributes are only written with their element, through
	 * {@link #startElement(String, String...)}.
	 */
	@Override
	public void addAttribute(String attribute) {
		throw new QuartetRuntimeException("add attribute not supported");
	}

}
