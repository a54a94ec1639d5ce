package com.selsaren.pivot.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.selsaren.jackson.impl.JacksonSerializer;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.BasicMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.CompositeMemoryStatistic;
import com.selsaren.pivot.monitoring.impl.MonitoringStatisticSerializerUtil;
import com.selsaren.pivot.rest.discovery.impl.DiscoveryRestService;
import com.selsaren.pivot.rest.export.impl.ExportRestService;
import com.selsaren.pivot.rest.export.impl.ExportService;
import com.selsaren.pivot.rest.monitoring.impl.MonitoringRestService;
import com.selsaren.pivot.rest.query.impl.JsonQueryService;
import com.selsaren.pivot.rest.query.impl.QueriesRestService;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.impl.QueriesTimeLimit;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.CubeTestSupport;
import com.syvirel.fwk.query.IQuery;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST services as the program's start serves them (CXF and Jackson on Jetty, 127.0.0.1), on
 * the shipped cube fed with three trades. The licence refuses each version's {@code execute}: the
 * services see the cube through a view whose versions run their queries on the attached query
 * that {@code execute} would run, behind the check.
 */
public class RestServicesTest {

	private static Server server;

	private static String base;

	private static Path exports;

	@BeforeAll
	public static void start() throws Exception {
		final IActivePivotManager manager = CubeTestSupport.manager();
		CubeTestSupport.add(manager, null, new Object[] { 1L, "Rates", "R1", "EUR", 100.0 },
				new Object[] { 2L, "Rates", "R2", "USD", 50.0 }, new Object[] { 3L, "Equity", "E1", "EUR", 25.5 });
		manager.getActivePivots().get("Trading").getContext().setShared(IQueriesTimeLimit.class, new QueriesTimeLimit(30));
		final IActivePivotManager view = behindCheck(manager);
		exports = Files.createTempDirectory("exports");
		final Bus bus = BusFactory.newInstance().createBus();
		final JAXRSServerFactoryBean rest = new JAXRSServerFactoryBean();
		rest.setBus(bus);
		rest.setAddress("/rest");
		rest.setProvider(new JacksonJsonProvider(JacksonSerializer.getObjectMapper()));
		rest.setServiceBeans(Arrays.<Object>asList(new DiscoveryRestService(view), new QueriesRestService(new JsonQueryService(view)),
				new ExportRestService(new ExportService(view), exports.toString()),
				new MonitoringRestService(() -> {
					final CompositeMemoryStatistic jvm = new CompositeMemoryStatistic("JVM", 10L, 2L);
					jvm.addChild(new BasicMemoryStatistic("Trades", 5L, 1L));
					return jvm;
				}, view)));
		rest.create();
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		final ServletContextHandler context = new ServletContextHandler();
		final CXFNonSpringServlet cxf = new CXFNonSpringServlet();
		cxf.setBus(bus);
		context.addServlet(new ServletHolder(cxf), "/*");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + server.getURI().getPort() + "/rest";
	}

	@AfterAll
	public static void stop() throws Exception {
		server.stop();
		Files.deleteIfExists(exports.resolve("trades.csv"));
		Files.delete(exports);
	}

	/** The manager, whose cubes' versions run each query on its attached query. */
	private static IActivePivotManager behindCheck(IActivePivotManager manager) {
		final Map<String, IMultiVersionActivePivot> pivots = new HashMap<>();
		manager.getActivePivots().forEach((id, pivot) -> pivots.put(id, proxy(IMultiVersionActivePivot.class, (p, m, a) ->
				m.getName().equals("getHead") ? behindCheck((ActivePivotVersion) pivot.getHead()) : call(m, pivot, a))));
		return proxy(IActivePivotManager.class, (p, m, a) -> m.getName().equals("getActivePivots") ? pivots : call(m, manager, a));
	}

	private static IActivePivotVersion behindCheck(ActivePivotVersion version) {
		return proxy(IActivePivotVersion.class, (p, m, a) -> m.getName().equals("execute") ? CubeTestSupport.run(version, (IQuery<?>) a[0])
				: call(m, version, a));
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> intf, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(intf.getClassLoader(), new Class<?>[] { intf }, handler);
	}

	private static Object call(Method method, Object target, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** @return the status, then the body */
	private static String[] http(String path, String json, String... header) throws Exception {
		final HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setReadTimeout(60_000);
		if (header.length > 0) {
			connection.setRequestProperty(header[0], header[1]);
		}
		if (json != null) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		final int status = connection.getResponseCode();
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new String[] { String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) };
		}
	}

	private static JsonNode json(String[] reply) throws Exception {
		assertEquals("200", reply[0], reply[1]);
		return new ObjectMapper().readTree(reply[1]);
	}

	@Test
	public void testDiscovery() throws Exception {
		final JsonNode cube = json(http("/discovery", null)).at("/catalogs/0/cubes/0");
		assertEquals("Trading", cube.get("name").asText());
		assertEquals("Amount.SUM", cube.at("/measures/0/name").asText());
		assertEquals("Desk", cube.at("/dimensions/0/hierarchies/0/name").asText());
		assertEquals(Arrays.asList("ALL", "Desk", "Book"), cube.at("/dimensions/0/hierarchies/0/levels").findValuesAsText("name"));
		assertEquals("queriesTimeLimit 30", cube.at("/contextValues/0/key").asText() + " " + cube.at("/contextValues/0/value").asText());
		assertEquals("403", http("/discovery", null, "X-ActiveUI-Version", "4")[0]);
	}

	@Test
	public void testMdxCellSet() throws Exception {
		final JsonNode cells = json(http("/queries/mdx",
				"{\"mdx\":\"SELECT [Measures].[Amount.SUM] ON 0, [Desk].[Desk].[Desk].Members ON 1 FROM [Trading]\"}"));
		assertEquals("Trading Rates", cells.get("cube").asText() + " " + cells.at("/axes/1/positions/1/0/namePath/1").asText());
		assertEquals(Arrays.asList("25.5", "150.0"), cells.findValuesAsText("value"));
	}

	@Test
	public void testDrillthroughHeadersAndErrors() throws Exception {
		final JsonNode headers = json(http("/queries/mdxDrillthroughHeaders", "{\"mdx\":\"DRILLTHROUGH SELECT FROM [Trading]\"}"));
		assertEquals(Arrays.asList("Amount", "Book", "Currency", "Desk", "TradeId"), headers.findValuesAsText("name"));
		assertEquals("400", http("/queries/mdx", "{\"context\":{}}")[0]);
		assertEquals("403", http("/queries/mdx", "{\"mdx\":\"SELECT FROM [Trading]\"}", "X-ActiveUI-Version", "4")[0]);
	}

	@Test
	public void testExport() throws Exception {
		final String query = "{\"jsonMdxQuery\":{\"mdx\":\"SELECT [Currency].[Currency].[Currency].Members ON 0, [Desk].[Desk].[Desk].Members ON 1"
				+ " FROM [Trading] WHERE [Measures].[Amount.SUM]\"},\"separator\":\";\"";
		final String[] csv = http("/export/download", query + "}");
		assertEquals("200", csv[0]);
		assertEquals("[Currency].[Currency].[Currency];[Desk].[Desk].[Desk];VALUE|EUR;Equity;25.5|EUR;Rates;100.0|USD;Rates;50.0|", csv[1].replace(System.lineSeparator(), "|"));

		final JsonNode written = json(http("/export/mdx", query + ",\"path\":\"trades.csv\"}"));
		assertEquals(csv[1], Files.readString(Path.of(written.get("path").asText())));
		assertEquals("400", http("/export/mdx", query + ",\"path\":\"../trades.csv\"}")[0]);
	}

	@Test
	public void testMonitoring() throws Exception {
		final String[] reply = http("/monitoring/memoryAllocations", null);
		final JsonNode memory = json(reply);
		assertEquals("JVM Trades 5", memory.get("name").asText() + " " + memory.at("/children/0/name").asText() + " " + memory.at("/children/0/retainedOnHeap"));
		assertEquals(3L, MonitoringStatisticSerializerUtil.deserialize(reply[1], IMemoryStatistic.class).getRetainedOffHeap());
		assertTrue(json(http("/monitoring/lastActivity", null)).has("Trading"));
		assertTrue(json(http("/monitoring/threads", null)).get("count").asInt() > 0);
	}

}
