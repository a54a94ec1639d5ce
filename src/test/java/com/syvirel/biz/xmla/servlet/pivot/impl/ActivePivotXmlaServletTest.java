package com.syvirel.biz.xmla.servlet.pivot.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.security.IContextValueManager;
import com.syvirel.biz.xmla.binxml.impl.BinXmlDecoder;
import com.syvirel.biz.xmla.compression.impl.Decompressor;
import com.syvirel.biz.xmla.compression.impl.LZFCompressor;
import com.syvirel.biz.xmla.servlet.impl.XmlaServlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Discover and Execute requests POSTed in SOAP to the XMLA servlet, served by Jetty on
 * 127.0.0.1, for a manager holding one catalog and no started cube, in XML and in the negotiated
 * compressed binary XML.
 */
public class ActivePivotXmlaServletTest {

	private static Server server;

	private static URL url;

	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> intf, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(intf.getClassLoader(), new Class<?>[] { intf }, (proxy, method, args) -> {
			if (answers.containsKey(method.getName())) {
				return answers.get(method.getName());
			}
			if (method.getName().equals("toString")) {
				return intf.getSimpleName();
			}
			if (method.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			}
			if (method.getName().equals("equals")) {
				return proxy == args[0];
			}
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
	}

	@BeforeAll
	public static void start() throws Exception {
		ICatalog catalog = stub(ICatalog.class, Map.of("getId", "Sales", "getActivePivots", Collections.emptySet()));
		IActivePivotManager manager = stub(IActivePivotManager.class, Map.of(
				"getCatalogs", Map.of("Sales", catalog),
				"getActivePivots", Collections.emptyMap(),
				"getSchemas", Collections.emptyMap()));
		IContextValueManager contextValueManager = stub(IContextValueManager.class, Map.of());

		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.setAttribute(ActivePivotXmlaServlet.DEFAULT_APMANAGER_BEAN_NAME, manager);
		context.setAttribute(ActivePivotXmlaServlet.DEFAULT_CONTEXT_VALUE_MANAGER_BEAN_NAME, contextValueManager);
		context.addServlet(new ServletHolder(new ActivePivotXmlaServlet()), "/xmla");
		ServletHolder negotiating = new ServletHolder(new ActivePivotXmlaServlet());
		negotiating.setInitParameter(XmlaServlet.BINARY_ENABLED, "true");
		negotiating.setInitParameter(XmlaServlet.COMPRESSED_ENABLED, "true");
		context.addServlet(negotiating, "/xmla-negotiated");
		server.setHandler(context);
		server.start();
		url = new URL("http://127.0.0.1:" + server.getURI().getPort() + "/xmla");
	}

	@AfterAll
	public static void stop() throws Exception {
		server.stop();
	}

	private static String post(String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
					+ "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			in.transferTo(reply);
		}
		return reply.toString(StandardCharsets.UTF_8);
	}

	private static String discover(String rowset, String restrictions) throws Exception {
		return post("<Discover xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><RequestType>" + rowset + "</RequestType>"
				+ "<Restrictions><RestrictionList>" + restrictions + "</RestrictionList></Restrictions>"
				+ "<Properties><PropertyList><Format>Tabular</Format></PropertyList></Properties></Discover>");
	}

	@Test
	public void testDiscover() throws Exception {
		String catalogs = discover("DBSCHEMA_CATALOGS", "");
		assertTrue(catalogs.contains("<row><CATALOG_NAME>Sales</CATALOG_NAME><DESCRIPTION>Sales</DESCRIPTION></row>"), catalogs);

		String literals = discover("DISCOVER_LITERALS", "<LITERAL_NAME>DBLITERAL_QUOTE_SUFFIX</LITERAL_NAME>");
		assertTrue(literals.contains("<LITERAL_NAME>DBLITERAL_QUOTE_SUFFIX</LITERAL_NAME><LITERAL_VALUE>]</LITERAL_VALUE>"), literals);
		assertEquals(1, literals.split("<row>").length - 1, literals);

		String rowsets = discover("DISCOVER_SCHEMA_ROWSETS", "<SCHEMA_NAME>MDSCHEMA_CUBES</SCHEMA_NAME>");
		assertTrue(rowsets.contains("<RESTRICTIONS><Name>CUBE_NAME</Name><Type>string</Type></RESTRICTIONS>"), rowsets);

		String cubes = discover("MDSCHEMA_CUBES", "<CATALOG_NAME>Sales</CATALOG_NAME>");
		assertTrue(cubes.contains("<root xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\"") && !cubes.contains("<row>"), cubes);
	}

	@Test
	public void testDiscoverErrors() throws Exception {
		String unknown = discover("MDSCHEMA_UNKNOWN", "");
		assertTrue(unknown.contains("<faultcode>soap:Client</faultcode>"), unknown);

		String badRestriction = discover("MDSCHEMA_CUBES", "<NOT_A_COLUMN>x</NOT_A_COLUMN>");
		assertTrue(badRestriction.contains("<faultcode>soap:Client</faultcode>") && badRestriction.contains("NOT_A_COLUMN"), badRestriction);
	}

	@Test
	public void testCompressedBinaryReply() throws Exception {
		String soap = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<Discover xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><RequestType>DBSCHEMA_CATALOGS</RequestType>"
				+ "<Restrictions><RestrictionList/></Restrictions><Properties><PropertyList/></Properties></Discover>"
				+ "</soap:Body></soap:Envelope>";
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		new LZFCompressor(Logger.getAnonymousLogger()).compress(new ByteArrayInputStream(soap.getBytes(StandardCharsets.UTF_8)), request);

		HttpURLConnection connection = (HttpURLConnection) new URL(url + "-negotiated").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/xml+xpress");
		connection.setRequestProperty("Accept", "application/sx+xpress");
		connection.setRequestProperty("X-Transport-Caps-Negotiation-Flags", "0,0,0,1,1");
		try (OutputStream out = connection.getOutputStream()) {
			request.writeTo(out);
		}
		assertEquals("application/sx+xpress", connection.getContentType().replaceAll(";.*", ""));
		assertEquals("0,0,0,1,1", connection.getHeaderField("X-Transport-Caps-Negotiation-Flags"));
		ByteArrayOutputStream binary = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			new Decompressor().decompress(new ByteArrayInputStream(in.readAllBytes()), binary);
		}
		String reply = new String(BinXmlDecoder.decode(binary.toByteArray()), StandardCharsets.UTF_8);
		assertTrue(reply.contains("<row><CATALOG_NAME>Sales</CATALOG_NAME><DESCRIPTION>Sales</DESCRIPTION></row>"), reply);
	}

	@Test
	public void testExecuteRefused() throws Exception {
		String reply = post("<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><Command><Statement>"
				+ "SELECT [Measures].[contributors.COUNT] ON 0 FROM [Cube]</Statement></Command>"
				+ "<Properties><PropertyList><Catalog>Sales</Catalog></PropertyList></Properties></Execute>");
		assertTrue(reply.contains("<soap:Fault>"), reply);
	}

}
