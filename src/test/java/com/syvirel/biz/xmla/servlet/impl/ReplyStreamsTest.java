package com.syvirel.biz.xmla.servlet.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syvirel.biz.xmla.compression.impl.Decompressor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The streams the XMLA servlet writes its replies through.
 */
public class ReplyStreamsTest {

	@Test
	public void testCompressedReply() throws IOException {
		StringBuilder sb = new StringBuilder("<root>");
		for (int i = 0; i < 200; ++i) {
			sb.append("<row><CATALOG_NAME>Sales</CATALOG_NAME><CUBE_NAME>Cube").append(i).append("</CUBE_NAME></row>");
		}
		byte[] reply = sb.append("</root>").toString().getBytes(StandardCharsets.UTF_8);

		SizeLimitedByteArrayOutputStream buffer = new SizeLimitedByteArrayOutputStream(1 << 20);
		try (OutputStream out = new CompressionOutputStream(buffer, 1 << 20, Logger.getLogger(ReplyStreamsTest.class.getName()))) {
			out.write(reply, 0, 100);
			out.write(reply, 100, reply.length - 100);
		}
		ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
		new Decompressor().decompress(new ByteArrayInputStream(buffer.toByteArray()), decompressed);
		assertArrayEquals(reply, decompressed.toByteArray());
	}

	@Test
	public void testSizeLimit() throws IOException {
		SizeLimitedByteArrayOutputStream buffer = new SizeLimitedByteArrayOutputStream(10);
		buffer.write(new byte[10]);
		assertEquals(10, buffer.size());
		assertThrows(IllegalStateException.class, () -> buffer.write(0));
		OutputStream compressed = new CompressionOutputStream(new ByteArrayOutputStream(), 10, Logger.getAnonymousLogger());
		assertThrows(IllegalStateException.class, () -> compressed.write(new byte[11]));
	}

}
