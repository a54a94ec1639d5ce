package com.syvirel.biz.xmla.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughRow;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.IXmlaError;
import com.syvirel.biz.xmla.binxml.impl.BinXmlDecoder;
import com.syvirel.biz.xmla.compression.impl.LZFCompressor;
import com.syvirel.biz.xmla.discovery.mdp.impl.Discover_LiteralsDefinition;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.biz.xmla.rowset.impl.RowSet;
import com.syvirel.biz.xmla.servlet.impl.XmlaError;
import com.syvirel.pivot.mdx.xmla.impl.XmlaDrillthroughRowset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * SOAP requests read into XMLA requests, and replies written in XML and in binary XML.
 */
public class SoapMarshallingTest {

	@Test
	public void testDiscoverRequest() throws Exception {
		String soap = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header>"
				+ "<Session xmlns=\"urn:schemas-microsoft-com:xml-analysis\" SessionId=\"S1\"/></soap:Header><soap:Body>"
				+ "<Discover xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><RequestType>MDSCHEMA_CUBES</RequestType>"
				+ "<Restrictions><RestrictionList><CUBE_NAME>A</CUBE_NAME><CUBE_NAME>B</CUBE_NAME></RestrictionList></Restrictions>"
				+ "<Properties><PropertyList><Catalog>Sales</Catalog></PropertyList></Properties></Discover></soap:Body></soap:Envelope>";
		XmlaContext context = new XmlaContext();
		IDiscovery discover = (IDiscovery) new SoapRequestUnmarshaller()
				.unmarsharl(new ByteArrayInputStream(soap.getBytes(StandardCharsets.UTF_8)), context);
		assertEquals("MDSCHEMA_CUBES", discover.getRequestType());
		assertEquals(List.of("A", "B"), discover.getRestrictions().get("CUBE_NAME"));
		assertEquals("Sales", discover.getProperties().getProperty("Catalog"));
		assertEquals("S1", context.getSessionId());

		// The same request, compressed
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		new LZFCompressor(Logger.getAnonymousLogger()).compress(new ByteArrayInputStream(soap.getBytes(StandardCharsets.UTF_8)), compressed);
		IDiscovery decompressed = (IDiscovery) new SoapRequestUnmarshaller.Compressed()
				.unmarsharl(new ByteArrayInputStream(compressed.toByteArray()), new XmlaContext());
		assertEquals(discover.getRestrictions(), decompressed.getRestrictions());
	}

	@Test
	public void testEncodeElementName() {
		assertEquals("Sales_x0020_Amount", XmlaUtil.encodeElementName("Sales Amount"));
		assertEquals("_x0031_st_x005F_x", XmlaUtil.encodeElementName("1st_x"));
	}

	@Test
	public void testReplyInXmlAndBinaryXml() throws Exception {
		RowSet rowset = new RowSet(new Discover_LiteralsDefinition());
		IRowWriter writer = rowset.createRowWriter();
		writer.write(Discover_LiteralsDefinition.LITERAL_NAME, "DBLITERAL_QUOTE_PREFIX");
		writer.write(Discover_LiteralsDefinition.LITERAL_VALUE, "[");
		writer.write(Discover_LiteralsDefinition.LITERAL_MAX_LENGTH, -1);
		writer.next();
		XmlaContext context = new XmlaContext();
		context.setRequest(new XmlaDiscover("DISCOVER_LITERALS", null, null));

		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		new SoapResponseMarshaller().marshall(rowset, xml, context, null);
		String text = xml.toString(StandardCharsets.UTF_8);
		assertTrue(text.contains("<row><LITERAL_NAME>DBLITERAL_QUOTE_PREFIX</LITERAL_NAME><LITERAL_VALUE>[</LITERAL_VALUE>"
				+ "<LITERAL_MAX_LENGTH>-1</LITERAL_MAX_LENGTH></row>"), text);

		ByteArrayOutputStream binary = new ByteArrayOutputStream();
		new BinarySoapResponseMarshaller().marshall(rowset, binary, context, null);
		String decoded = new String(BinXmlDecoder.decode(binary.toByteArray()), StandardCharsets.UTF_8);
		assertEquals(text.substring(text.indexOf("?>") + 2), decoded);
	}

	@Test
	public void testDrillthroughColumnNamedOnce() throws Exception {
		XmlaDrillthroughRowset rowset = new XmlaDrillthroughRowset(List.of(new DrillthroughHeader("Trade Date", "Trade Date", true, "String")),
				List.of(new DrillthroughRow(new Object[] { "2024" })));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		new SoapResponseMarshaller().marshall(rowset, xml, new XmlaContext(), null);
		String text = xml.toString(StandardCharsets.UTF_8);
		assertTrue(text.contains("name=\"Trade_x0020_Date\"") && text.contains("<row><Trade_x0020_Date>2024</Trade_x0020_Date></row>"), text);
	}

	@Test
	public void testFault() throws Exception {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		new SoapResponseMarshaller().marshall(null, xml, new XmlaContext(),
				new XmlaError(new IllegalArgumentException("bad <restriction>"), IXmlaError.Cause.Client));
		String text = xml.toString(StandardCharsets.UTF_8);
		assertTrue(text.contains("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>bad &#60;restriction&#62;</faultstring>"), text);
	}

}
