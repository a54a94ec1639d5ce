package com.syvirel.biz.pivot.monitoring.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.impl.ActivePivotStatistics;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.CubeTestSupport;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.biz.pivot.query.IQueryMonitoring;
import com.syvirel.biz.pivot.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.impl.TransactionStream;
import com.syvirel.biz.pivot.query.impl.GetAggregatesQuery;
import com.syvirel.biz.pivot.query.impl.MDXQuery;
import com.syvirel.biz.pivot.query.impl.QueryMonitoring;
import com.syvirel.biz.pivot.query.impl.StreamEventProcessingQuery;
import com.syvirel.biz.pivot.streaming.impl.MdxStreamRegister;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.fwk.IAgent;
import com.syvirel.tech.streaming.IStreamProperties.InitialPublicationMode;
import com.syvirel.tech.streaming.IStreamProperties.InitialState;
import com.syvirel.tech.streaming.impl.StreamProperties;
import com.syvirel.tech.streaming.impl.StreamingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * The beans of the shipped manager, its schema, cube, continuous query engine and streaming
 * service in an MBean server: their attributes and operations; the thread dump; the query
 * monitoring and the continuous query statistics.
 */
class MonitoringTest {

	static final String CUBE = "com.syvirel.monitoring:node0=\"Manager\",node1=\"TradingSchema\",node2=\"Trading\"";

	static final Object[] ROW = { 1L, "D1", "B1", "EUR", 10.0 };

	static final Object[] NONE = new Object[0];

	static final String[] NO_TYPES = new String[0];

	/** An MBean server with the beans of a manager */
	static MBeanServer beans(IActivePivotManager manager) {
		final MBeanServer server = MBeanServerFactory.newMBeanServer();
		new DynamicActivePivotManagerMBean(manager).register(server);
		return server;
	}

	static GetAggregatesQuery top() {
		return new GetAggregatesQuery(Collections.singletonList(new Location("AllMember|AllMember|AllMember")), Collections.singletonList("Amount.SUM"));
	}

	@Test
	void beansInAnMBeanServer() throws Exception {
		final IActivePivotManager manager = CubeTestSupport.manager();
		final MBeanServer server = MBeanServerFactory.newMBeanServer();
		final DynamicActivePivotManagerMBean managerBean = new DynamicActivePivotManagerMBean(manager);
		managerBean.register(server);
		final StreamingService streaming = new StreamingService();
		streaming.setDependencies(Arrays.asList(manager, new MdxStreamRegister()));
		streaming.createStream(new MDXQuery("SELECT FROM [Trading]"), new StreamProperties("s", "q", "d", InitialState.STARTED, InitialPublicationMode.SYNC, true, null, false));
		new DynamicStreamingServiceMBean("StreamingService", managerBean, new StreamingServiceMonitor(streaming)).register(server);

		final ObjectName managerName = new ObjectName("com.syvirel.monitoring:node0=\"Manager\"");
		assertArrayEquals(new String[] { "Trading" }, (String[]) server.getAttribute(managerName, "Pivots"));
		assertEquals("No valid licence is installed", server.getAttribute(managerName, "License Status"));
		assertTrue(((String) server.invoke(managerName, "Dump all threads", NONE, NO_TYPES)).contains("\"main\""));
		final ObjectName schemaName = new ObjectName("com.syvirel.monitoring:node0=\"Manager\",node1=\"TradingSchema\"");
		assertEquals(5, ((String[]) server.getAttribute(schemaName, "Fields")).length);
		// the schema bean makes the bean of its cube, the cube bean those of its provider, engine, cache and plans
		final ObjectName cubeName = new ObjectName(CUBE);
		assertArrayEquals(new String[] { "Amount.SUM [SUM]" }, (String[]) server.getAttribute(cubeName, "Measures"));
		assertEquals("0", server.getAttribute(cubeName, "Queries - active count"));
		assertEquals("BITMAP", server.getAttribute(new ObjectName(CUBE + ",node3=\"Aggregate provider\""), "PluginType"));

		final ObjectName streamsName = new ObjectName("com.syvirel.monitoring:node0=\"Manager\",node1=\"StreamingService\"");
		assertArrayEquals(new String[] { "s - MDX" }, (String[]) server.getAttribute(streamsName, "Streams"));
		final String[] text = { String.class.getName() };
		assertEquals("Stream s is successfully stopped.", server.invoke(streamsName, "stopStream", new Object[] { "s" }, text));
		assertEquals(IAgent.State.STOPPED, streaming.getStream("s").getStatus());
		assertEquals("Unknown stream: x", server.invoke(streamsName, "stopStream", new Object[] { "x" }, text));
		assertTrue(((String) server.invoke(managerName, "Run Mdx query", new Object[] { "SELECT FROM [Trading]" }, text)).contains("license is not valid"));
	}

	/**
	 * The plan (and timings) of a query are logged when the cube's query plan bean or the query's
	 * monitoring context value asks for them; the cube's statistics count the top level queries.
	 */
	@Test
	void queryMonitoringLogsThePlan() throws Exception {
		final IActivePivotManager manager = CubeTestSupport.manager();
		CubeTestSupport.add(manager, null, ROW);
		final MBeanServer server = beans(manager);
		final List<String> logged = new ArrayList<>();
		final Logger logger = Logger.getLogger(ActivePivotAggregatesRetriever.class.getName());
		final Handler handler = new Handler() {
			public void publish(LogRecord r) {
				logged.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		logger.addHandler(handler);
		try {
			final ActivePivotVersion head = CubeTestSupport.head(manager);
			CubeTestSupport.run(head, top());
			assertEquals(Collections.emptyList(), logged);
			final ObjectName plan = new ObjectName(CUBE + ",node3=\"Query plan\"");
			server.invoke(plan, "enableExecutionPlanningPrint", NONE, NO_TYPES);
			CubeTestSupport.run(head, top());
			assertEquals(1, logged.size());
			assertTrue(logged.get(0).contains("Retrieval #1: BitmapPrimitiveAggregatesRetrieval"), logged.get(0));
			server.invoke(plan, "disableExecutionPlanningPrint", NONE, NO_TYPES);
			final QueryMonitoring monitoring = new QueryMonitoring();
			monitoring.enableExecutionTimingPrint();
			head.getContext().set(IQueryMonitoring.class, monitoring);
			CubeTestSupport.run(head, top());
			assertEquals(2, logged.size());
			assertTrue(logged.get(1).contains("Elapsed time (in ms)= [-, "), logged.get(1));
			// a top level query (what execute runs behind the check) is counted in the cube's statistics
			CubeTestSupport.execute(head, top());
			assertEquals("1", server.getAttribute(new ObjectName(CUBE), "Queries - total count"));
			assertArrayEquals(new String[] { "GET_AGGREGATES=1" }, (String[]) server.getAttribute(new ObjectName(CUBE), "Queries - count by type"));
		} finally {
			logger.removeHandler(handler);
		}
	}

	/** With only the projections statistic of the cube enabled, its commits are counted in it. */
	@Test
	void projectionsStatisticAloneCountsCommits() throws Exception {
		final IActivePivotManager manager = CubeTestSupport.manager();
		final MultiVersionActivePivot cube = CubeTestSupport.cube(manager);
		final ActivePivotStatistics statistics = cube.getStatistics();
		statistics.enable("Projections - total");
		CubeTestSupport.add(manager, null, ROW);
		cube.awaitNotifications();
		assertEquals(1L, statistics.retrieveStatistic("Projections - total"));
	}

	/**
	 * With its statistics enabled through the cube bean, the engine's stream node counts the
	 * commits it processes for the continuous queries; disabled, it forgets them.
	 */
	@Test
	void continuousQueryStatisticsCountUpdates() throws Exception {
		final IActivePivotManager manager = CubeTestSupport.manager();
		final MultiVersionActivePivot cube = CubeTestSupport.cube(manager);
		final List<IActivePivotTransactionInfo> commits = CubeTestSupport.commits(cube);
		cube.registerContinuousQuery("q", top(), null, Collections.emptyList());
		final MBeanServer server = beans(manager);
		final ObjectName cubeName = new ObjectName(CUBE);
		server.invoke(cubeName, "Statistics - ENABLE ALL RECURSIVELY", NONE, NO_TYPES);
		final ObjectName stream = new ObjectName(CUBE + ",node3=\"Continuous query engine\",node4=\"By stream\",node5=\"Stream-TRANSACTION\"");
		final String events = "Events - Count since statistics enabled";
		assertEquals("0", server.getAttribute(stream, events));
		assertEquals("TRANSACTION", server.getAttribute(stream, "StreamType"));

		CubeTestSupport.add(manager, null, ROW);
		cube.awaitNotifications();
		// the engine's processing of the commit goes through the version's execute: refused; behind it:
		final ActivePivotVersion head = cube.getHead();
		final AAggregatesContinuousQueryEngine engine = (AAggregatesContinuousQueryEngine) cube.getAggregatesContinuousQueryEngine();
		CubeTestSupport.run(head, new StreamEventProcessingQuery<>(engine.getRegistry().snapshot(TransactionStream.PLUGIN_TYPE, commits.get(0), head), commits.get(0), 1L));
		assertEquals("1", server.getAttribute(stream, events));
		assertEquals("1", server.getAttribute(new ObjectName(CUBE + ",node3=\"Continuous query engine\""), "Nb of continuous GetAggregates Queries"));

		server.invoke(cubeName, "Statistics - DISABLE ALL RECURSIVELY", NONE, NO_TYPES);
		assertEquals("0", server.getAttribute(stream, events));
	}

	/** A snapshot of a stream neither started nor paused, or with no state, reloads it started. */
	@Test
	void snapshotWithoutAnInitialStateReloadsTheStreamStarted() {
		final StreamSnapshotService snapshots = new StreamSnapshotService();
		for (Map<String, Object> repository : List.of(Map.<String, Object> of("state", IAgent.State.INIT.name(), "push data", true, "strict mode", false),
				Map.<String, Object> of("push data", true, "strict mode", false))) {
			assertEquals(InitialState.STARTED, snapshots.createStreamProperties(new StreamInfoHolder(null, repository)).getInitialState());
		}
	}
}
