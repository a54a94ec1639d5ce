package com.syvirel.biz.xmla.binxml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syvirel.biz.xmla.binxml.impl.BinXmlContext;
import com.syvirel.biz.xmla.binxml.impl.BinXmlDecoder;
import com.syvirel.biz.xmla.binxml.impl.ElementObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Binary XML encoding of an XMLA reply and its decoding back to XML text.
 */
public class BinXmlTest {

	/** Defines a name and its qualified name in the stream, before its first use */
	private static long define(ByteArrayOutputStream out, BinXmlContext ctx, String name) throws IOException {
		int index = ctx.getNameToken().map(name);
		BinXmlConstants.NAME_DEF_TK.encode(out, name, ctx);
		long qName = BinXmlUtil.createQNameDef(0, 0, index);
		BinXmlConstants.Q_NAME_DEF_TK.encodeLong(out, qName, ctx);
		return qName;
	}

	@Test
	public void testEncodeAndDecodeReply() throws IOException {
		BinXmlContext ctx = new BinXmlContext();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(BinXmlUtil.signatureByte);
		out.write(BinXmlUtil.encodingByte);

		long root = define(out, ctx, "root");
		BinXmlConstants.ELEMENT_TK.encode(out, new ElementObject(root, "xmlns", "urn:schemas-microsoft-com:xml-analysis:rowset"), ctx);
		long row = define(out, ctx, "row");
		BinXmlConstants.ELEMENT_TK.encode(out, new ElementObject(row), ctx);
		long value = define(out, ctx, "Value");
		BinXmlConstants.ELEMENT_TK.encode(out, new ElementObject(value), ctx);
		BinXmlConstants.SQL_INT_TK.encode(out, -42, ctx);
		BinXmlConstants.END_ELEMENT.encode(out, null, ctx);
		long caption = define(out, ctx, "Caption");
		BinXmlConstants.ELEMENT_TK.encode(out, new ElementObject(caption), ctx);
		BinXmlConstants.SQL_NCHAR_TK.encode(out, "a<b \u00e9", ctx);
		BinXmlConstants.END_ELEMENT.encode(out, null, ctx);
		// A second row reuses the names defined by the first one
		BinXmlConstants.ELEMENT_TK.encode(out, new ElementObject(value), ctx);
		BinXmlConstants.SQL_INT_TK.encode(out, 7, ctx);
		BinXmlConstants.END_ELEMENT.encode(out, null, ctx);
		BinXmlConstants.END_ELEMENT.encode(out, null, ctx);
		BinXmlConstants.END_ELEMENT.encode(out, null, ctx);

		String xml = new String(BinXmlDecoder.decode(out.toByteArray()), StandardCharsets.UTF_8);
		assertEquals("<root xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\"><row><Value>-42</Value>"
				+ "<Caption>a&#60;b \u00e9</Caption><Value>7</Value></row></root>", xml);
	}

	@Test
	public void testUnknownTokenIsRefused() {
		assertThrows(IOException.class, () -> BinXmlDecoder.decode(new byte[] { (byte) 0x7F }));
	}

	@Test
	public void testUnsignedValues() throws IOException {
		assertEquals("65535", new String(BinXmlDecoder.decode(new byte[] { (byte) 0x89, (byte) 0xFF, (byte) 0xFF }), StandardCharsets.UTF_8));
		assertEquals("4294967295", new String(BinXmlDecoder.decode(new byte[] { (byte) 0x8A, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }),
				StandardCharsets.UTF_8));
	}

	@Test
	public void testXmlDeclWithoutEncodingKeepsNextToken() throws IOException {
		// Declaration "1.0" with no encoding part and a zero standalone byte, then an unsigned short
		assertEquals("65535", new String(BinXmlDecoder.decode(new byte[] { (byte) 0xFE, 3, '1', 0, '.', 0, '0', 0, 0,
				(byte) 0x89, (byte) 0xFF, (byte) 0xFF }), StandardCharsets.UTF_8));
	}

	@Test
	public void testMultiByteInteger() throws IOException {
		assertArrayEquals(new byte[] { (byte) 0xAC, 0x02 }, BinXmlUtil.MultiByteInteger.toMultiByte(300));
		for (int i : new int[] { 0, 1, 127, 128, 16383, 16384, 2097150, 268435454, Integer.MAX_VALUE - 1 }) {
			byte[] bytes = BinXmlUtil.MultiByteInteger.toMultiByte(i);
			assertEquals(BinXmlUtil.MultiByteInteger.byteNumber(i) == 0 ? 1 : BinXmlUtil.MultiByteInteger.byteNumber(i), bytes.length);
			assertEquals(i, BinXmlUtil.MultiByteInteger.fromMultiByte(new ByteArrayInputStream(bytes)));
		}
	}

}
