package com.syvirel.biz.xmla.binxml.impl;

import com.syvirel.biz.xmla.binxml.BinXmlConstants;
import com.syvirel.biz.xmla.binxml.BinXmlUtil;
import com.syvirel.biz.xmla.binxml.IDecodingContext;
import com.syvirel.biz.xmla.binxml.ISaxWriter;
import com.syvirel.biz.xmla.binxml.token.IToken;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * Reads a binary XML stream back into XML text: an optional signature and encoding header, then
 * tokens, each one dispatched on its marker byte to the token of {@link BinXmlConstants#tokens}.
 */
public class BinXmlDecoder {

	/**
	 * Decodes a whole binary XML reply.
	 * 
	 * @param binary the binary XML bytes
	 * @return the XML text, in UTF-8
	 * @throws IOException when the bytes are not binary XML
	 */
	public static byte[] decode(byte[] binary) throws IOException {
		// Twice the binary length is only an initial capacity. The buffer grows if the text is
		// larger.
		ByteArrayOutputStream xml = new ByteArrayOutputStream(binary.length * 2);
		AttributeSaxWriter writer = new AttributeSaxWriter(xml);
		decode(new ByteArrayInputStream(binary), writer, new BinXmlContext());
		writer.flush();
		return xml.toByteArray();
	}

	/**
	 * Decodes tokens until the end of the stream.
	 * 
	 * @param input the binary XML stream
	 * @param writer the writer the decoded XML goes to
	 * @param context the dictionaries of the stream
	 * @throws IOException when a byte is not the marker of a token or the stream ends inside a
	 *         token
	 */
	public static void decode(InputStream input, ISaxWriter writer, IDecodingContext context) throws IOException {
		// A pushback size of 2 matches the length of both header parts, so skip can unread a
		// partly matching prefix.
		PushbackInputStream in = new PushbackInputStream(input, 2);
		skipHeader(in);
		int b;
		while ((b = in.read()) >= 0) {
			// The masked marker, in 0..255, indexes the token table. An empty slot is an unknown
			// marker.
			IToken<?> token = BinXmlConstants.tokens[b & 0xFF];
			if (token == null) {
				throw new IOException("Unknown binary XML token 0x" + Integer.toHexString(b & 0xFF));
			}
			token.decode(in, writer, context);
		}
	}

	/**
	 * Skips the signature and the encoding that may start the stream.
	 */
	protected static void skipHeader(PushbackInputStream in) throws IOException {
		// The encoding is looked for only after a signature. A stream without a signature is read
		// as tokens from its first byte.
		if (!skip(in, BinXmlUtil.signatureByte)) {
			return;
		}
		skip(in, BinXmlUtil.encodingByte);
	}

	/**
	 * Skips the given bytes if the stream starts with them, else leaves it unchanged.
	 */
	protected static boolean skip(PushbackInputStream in, byte[] expected) throws IOException {
		byte[] read = new byte[expected.length];
		// readNBytes returns fewer bytes than asked only when the stream ends.
		int n = in.readNBytes(read, 0, read.length);
		for (int i = 0; i < expected.length; ++i) {
			if (i >= n || read[i] != expected[i]) {
				// Only the n bytes actually read are pushed back, which restores the stream to its
				// starting point.
				in.unread(read, 0, n);
				return false;
			}
		}
		return true;
	}

	/**
	 * XML writer that also takes the attributes of binary XML: the attribute token gives the
	 * name, the value token that follows gives its value. Attributes are written inside the start
	 * tag of the element just started.
	 */
	public static class AttributeSaxWriter extends XmlaSaxWriter {

		/** Name of the attribute waiting for its value */
		protected String pendingAttribute;

		/**
		 * Constructor
		 * 
		 * @param out the stream the XML text goes to, in UTF-8
		 */
		public AttributeSaxWriter(OutputStream out) {
			super(out);
		}

		@Override
		public void addAttribute(String attribute) {
			// Valid only while the start tag is open. The value must follow as a string or an
			// integer.
			if (state != STATE_IN_TAG) {
				throw new QuartetRuntimeException("Attribute " + attribute + " outside of a start tag");
			}
			pendingAttribute = attribute;
		}

		@Override
		public void writeString(String value) {
			if (pendingAttribute == null) {
				super.writeString(value);
				return;
			}
			try {
				getWriter().write(' ');
				getWriter().write(pendingAttribute);
				getWriter().write("=\"");
				// Escaped by characters, as startElement does for its attributes, the tag kept open
				state = STATE_AFTER_TAG;
				characters(value);
				state = STATE_IN_TAG;
				getWriter().write('"');
			} catch (IOException e) {
				throw new QuartetRuntimeException(e);
			}
			// The attribute is cleared only after a successful write. After an IOException it
			// stays pending.
			pendingAttribute = null;
		}

		@Override
		public void writeInteger(int integer) {
			if (pendingAttribute != null) {
				// The integer goes into the attribute as its decimal text.
				writeString(Integer.toString(integer));
			} else {
				super.writeInteger(integer);
			}
		}
	}

}
