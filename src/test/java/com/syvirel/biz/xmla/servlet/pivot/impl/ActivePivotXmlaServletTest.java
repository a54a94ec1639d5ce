package com.syvirel.biz.xmla.servlet.pivot.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.CubeTestSupport;
import com.syvirel.biz.pivot.security.impl.ContextValueManager;
import com.syvirel.biz.xmla.IResultSet;
import com.syvirel.biz.xmla.binxml.impl.BinXmlDecoder;
import com.syvirel.biz.xmla.compression.impl.Decompressor;
import com.syvirel.biz.xmla.compression.impl.LZFCompressor;
import com.syvirel.biz.xmla.impl.SoapResponseMarshaller;
import com.syvirel.biz.xmla.impl.XmlaContext;
import com.syvirel.biz.xmla.servlet.impl.XmlaServlet;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.statement.IDrillthroughStatement;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.xmla.impl.TabularXmlaSelectExecutor;
import com.syvirel.pivot.mdx.xmla.impl.XmlaDrillthroughExecutor;
import com.syvirel.pivot.mdx.xmla.impl.XmlaSelectExecutor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Discover and Execute requests POSTed in SOAP to the XMLA servlet, served by Jetty on
 * 127.0.0.1, for the shipped manager (cube Trading, whose start the licence refuses), in XML and
 * in the negotiated compressed binary XML; and the data sets of Execute computed behind the
 * licence check.
 */
public class ActivePivotXmlaServletTest {

	/** The rowsets that read the cube's hierarchies in a query on its version, which the licence refuses */
	private static final List<String> REFUSED = List.of("MDSCHEMA_DIMENSIONS", "MDSCHEMA_HIERARCHIES", "MDSCHEMA_LEVELS",
			"MDSCHEMA_MEMBERS", "MDSCHEMA_MEASUREGROUPS", "MDSCHEMA_MEASUREGROUP_DIMENSIONS", "MDSCHEMA_PROPERTIES");

	private static final String REFUSAL = "license is not valid";

	private static IActivePivotManager manager;

	private static Server server;

	private static URL url;

	@BeforeAll
	public static void start() throws Exception {
		manager = CubeTestSupport.manager();
		CubeTestSupport.add(manager, null, new Object[] { 1L, "D1", "B1", "EUR", 10.0 }, new Object[] { 2L, "D2", "B2", "USD", 5.0 });
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.setAttribute(ActivePivotXmlaServlet.DEFAULT_APMANAGER_BEAN_NAME, manager);
		context.setAttribute(ActivePivotXmlaServlet.DEFAULT_CONTEXT_VALUE_MANAGER_BEAN_NAME, new ContextValueManager());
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
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String discover(String rowset, String restrictions) throws Exception {
		return post("<Discover xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><RequestType>" + rowset + "</RequestType>"
				+ "<Restrictions><RestrictionList>" + restrictions + "</RestrictionList></Restrictions>"
				+ "<Properties><PropertyList><Format>Tabular</Format></PropertyList></Properties></Discover>");
	}

	private static String execute(String mdx, String format) throws Exception {
		return post("<Execute xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><Command><Statement>" + mdx + "</Statement></Command>"
				+ "<Properties><PropertyList><Catalog>Catalog</Catalog><Format>" + format + "</Format></PropertyList></Properties></Execute>");
	}

	@Test
	public void testDiscover() throws Exception {
		for (String rowset : List.of("DISCOVER_DATASOURCES", "DISCOVER_PROPERTIES", "DISCOVER_SCHEMA_ROWSETS", "DISCOVER_ENUMERATORS",
				"DISCOVER_KEYWORDS", "DISCOVER_LITERALS", "DISCOVER_INSTANCES", "DBSCHEMA_CATALOGS", "DBSCHEMA_SCHEMATA", "DBSCHEMA_TABLES",
				"DBSCHEMA_COLUMNS", "DBSCHEMA_PROVIDER_TYPES", "MDSCHEMA_CUBES", "MDSCHEMA_MEASURES", "MDSCHEMA_SETS", "MDSCHEMA_KPIS",
				"MDSCHEMA_FUNCTIONS", "MDSCHEMA_ACTIONS", "MDSCHEMA_INPUT_DATASOURCES", "DMSCHEMA_MINING_MODELS")) {
			String reply = discover(rowset, "");
			assertTrue(reply.contains("<DiscoverResponse"), reply);
		}
		for (String rowset : REFUSED) {
			String reply = discover(rowset, "");
			assertTrue(reply.contains("<faultcode>soap:Server</faultcode>") && reply.contains(REFUSAL), reply);
		}
		String catalogs = discover("DBSCHEMA_CATALOGS", "");
		assertTrue(catalogs.contains("<row><CATALOG_NAME>Catalog</CATALOG_NAME><DESCRIPTION>Catalog</DESCRIPTION></row>"), catalogs);

		String literals = discover("DISCOVER_LITERALS", "<LITERAL_NAME>DBLITERAL_QUOTE_SUFFIX</LITERAL_NAME>");
		assertTrue(literals.contains("<LITERAL_NAME>DBLITERAL_QUOTE_SUFFIX</LITERAL_NAME><LITERAL_VALUE>]</LITERAL_VALUE>"), literals);
		assertEquals(1, literals.split("<row>").length - 1, literals);

		String rowsets = discover("DISCOVER_SCHEMA_ROWSETS", "<SCHEMA_NAME>MDSCHEMA_CUBES</SCHEMA_NAME>");
		assertTrue(rowsets.contains("<RESTRICTIONS><Name>CUBE_NAME</Name><Type>string</Type></RESTRICTIONS>"), rowsets);

		String cubes = discover("MDSCHEMA_CUBES", "<CATALOG_NAME>Catalog</CATALOG_NAME>");
		assertTrue(cubes.contains("<row><CATALOG_NAME>Catalog</CATALOG_NAME><CUBE_NAME>Trading</CUBE_NAME>"), cubes);
		assertTrue(!discover("MDSCHEMA_CUBES", "<CUBE_NAME>Other</CUBE_NAME>").contains("<row>"));

		String measures = discover("MDSCHEMA_MEASURES", "<MEASURE_NAME>Amount.SUM</MEASURE_NAME>");
		assertTrue(measures.contains("<MEASURE_UNIQUE_NAME>[Measures].[Amount.SUM]</MEASURE_UNIQUE_NAME>"), measures);
		assertEquals(1, measures.split("<row>").length - 1, measures);
	}

	@Test
	public void testDiscoverErrors() throws Exception {
		String unknown = discover("MDSCHEMA_UNKNOWN", "");
		assertTrue(unknown.contains("<faultcode>soap:Client</faultcode>"), unknown);

		String badRestriction = discover("MDSCHEMA_CUBES", "<NOT_A_COLUMN>x</NOT_A_COLUMN>");
		assertTrue(badRestriction.contains("<faultcode>soap:Client</faultcode>") && badRestriction.contains("NOT_A_COLUMN"), badRestriction);
	}

	@Test
	public void testUnsupportedContentTypeRefused() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/plain");
		try (OutputStream out = connection.getOutputStream()) {
			out.write("Discover".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(400, connection.getResponseCode());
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
		assertTrue(reply.contains("<row><CATALOG_NAME>Catalog</CATALOG_NAME><DESCRIPTION>Catalog</DESCRIPTION></row>"), reply);
	}

	@Test
	public void testExecuteRefused() throws Exception {
		for (String[] request : new String[][] { { "SELECT [Measures].[Amount.SUM] ON 0 FROM [Trading]", "Multidimensional" },
				{ "SELECT [Measures].[Amount.SUM] ON 0 FROM [Trading]", "Tabular" }, { "DRILLTHROUGH SELECT FROM [Trading]", "Tabular" } }) {
			String reply = execute(request[0], request[1]);
			assertTrue(reply.contains("<faultcode>soap:Server</faultcode>") && reply.contains(REFUSAL), reply);
		}
		String wrong = execute("SELECT [Measures].[Amount.SUM] ON 0 FROM [Nope]", "Multidimensional");
		assertTrue(wrong.contains("<soap:Fault>") && wrong.contains("Nope"), wrong);
	}

	/** The version, whose queries run through the attached query its execute would run, behind the licence check */
	private static IActivePivotVersion behindCheck(ActivePivotVersion version) {
		return (IActivePivotVersion) Proxy.newProxyInstance(IActivePivotVersion.class.getClassLoader(), new Class<?>[] { IActivePivotVersion.class },
				(proxy, method, args) -> {
					try {
						return method.getName().equals("execute") && args[0] instanceof IQuery ? CubeTestSupport.run(version, (IQuery<?>) args[0])
								: method.invoke(version, args);
					} catch (InvocationTargetException | ExecutionException e) {
						throw e.getCause();
					}
				});
	}

	private static String marshall(IResultSet result) throws Exception {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		new SoapResponseMarshaller().marshall(result, xml, new XmlaContext(), null);
		return xml.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void testExecuteDataSetsBehindCheck() throws Exception {
		ICatalog catalog = manager.getCatalogs().get("Catalog");
		IActivePivotVersion head = behindCheck(CubeTestSupport.head(manager));
		String mdx = "SELECT [Measures].[Amount.SUM] ON 0, [Desk].[Desk].[Desk].Members ON 1 FROM [Trading]";
		XmlaSelectExecutor select = new XmlaSelectExecutor(catalog, (ISelectStatement) MdxParsingUtils.parseMDX(mdx), mdx, null);
		select.executeOn(head);
		String multidimensional = marshall(select.getResult());
		assertTrue(multidimensional.contains("<Tuple><Member Hierarchy=\"[Desk].[Desk]\"><UName>[Desk].[Desk].[AllMember].[D2]</UName><Caption>D2</Caption>"),
				multidimensional);
		assertTrue(multidimensional.contains("<Axis name=\"SlicerAxis\"><Tuples><Tuple><Member Hierarchy=\"[Currency].[Currency]\">"), multidimensional);
		assertTrue(multidimensional.contains("<CellData><Cell CellOrdinal=\"0\"><Value>10.0</Value><FmtValue>10.0</FmtValue></Cell>"
				+ "<Cell CellOrdinal=\"1\"><Value>5.0</Value>"), multidimensional);

		TabularXmlaSelectExecutor tabular = new TabularXmlaSelectExecutor(catalog, (ISelectStatement) MdxParsingUtils.parseMDX(mdx), mdx, null);
		tabular.executeOn(head);
		String rows = marshall(tabular.getResult());
		assertEquals(2, rows.split("<row>").length - 1, rows);
		assertTrue(rows.contains("_MEMBER_CAPTION_x005D_>D2</") && rows.contains("<_x005B_Measures_x005D_._x005B_Amount.SUM_x005D_>5.0<"), rows);

		String drill = "DRILLTHROUGH SELECT FROM [Trading]";
		XmlaDrillthroughExecutor drillthrough = new XmlaDrillthroughExecutor(catalog, (IDrillthroughStatement) MdxParsingUtils.parseMDX(drill), drill, null);
		drillthrough.executeOn(head);
		String drilled = marshall(drillthrough.getResult());
		assertTrue(drilled.contains("<row><Amount>10.0</Amount><Book>B1</Book><Currency>EUR</Currency><Desk>D1</Desk><TradeId>1</TradeId></row>"), drilled);
	}

}
