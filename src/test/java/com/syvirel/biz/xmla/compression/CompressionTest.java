package com.syvirel.biz.xmla.compression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvirel.biz.xmla.compression.impl.Decompressor;
import com.syvirel.biz.xmla.compression.impl.LZFCompressor;
import com.syvirel.biz.xmla.compression.impl.StandardCompressor;
import com.syvirel.fwk.QuartetRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * Compression of XMLA replies and their decompression.
 */
public class CompressionTest {

	private static final Logger LOGGER = Logger.getLogger(CompressionTest.class.getName());

	/** An XMLA reply of the given number of rows, about 70 bytes a row */
	private static byte[] reply(int rows) {
		StringBuilder sb = new StringBuilder("<return><root xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\">");
		for (int i = 0; i < rows; ++i) {
			sb.append("<row><CATALOG_NAME>Catalog").append(i % 7).append("</CATALOG_NAME><CUBE_NAME>Cube")
					.append(i).append("</CUBE_NAME></row>");
		}
		return sb.append("</root></return>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] roundTrip(ICompressor compressor, byte[] data) throws IOException {
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		compressor.compress(new ByteArrayInputStream(data), compressed);
		// The data must really shrink, so the test replies are built to repeat.
		assertTrue(compressed.size() < data.length);
		ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
		// One Decompressor reads the output of both compressors.
		new Decompressor().decompress(new ByteArrayInputStream(compressed.toByteArray()), decompressed);
		return decompressed.toByteArray();
	}

	@Test
	public void testLZFRoundTrip() throws IOException {
		// Two blocks of the LZF compressor
		byte[] reply = reply(1000);
		assertArrayEquals(reply, roundTrip(new LZFCompressor(LOGGER), reply));
	}

	@Test
	public void testStandardRoundTrip() throws IOException {
		byte[] reply = reply(50);
		assertArrayEquals(reply, roundTrip(new StandardCompressor(LOGGER), reply));
	}

	@Test
	public void testIncompressibleBlockIsRefused() {
		byte[] noise = new byte[2000];
		// The fixed seed gives the same bytes each run. An LZF block that does not compress is
		// refused by an exception, not written larger.
		new Random(1).nextBytes(noise);
		assertThrows(QuartetRuntimeException.class,
				() -> new LZFCompressor(LOGGER).compress(new ByteArrayInputStream(noise), new ByteArrayOutputStream()));
	}

}
