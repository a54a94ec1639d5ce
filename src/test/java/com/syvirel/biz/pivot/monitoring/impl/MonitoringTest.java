package com.syvirel.biz.pivot.monitoring.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.impl.CubeTestSupport;
import com.syvirel.biz.pivot.query.impl.MDXQuery;
import com.syvirel.biz.pivot.streaming.impl.MdxStreamRegister;
import com.syvirel.fwk.IAgent;
import com.syvirel.tech.streaming.IStreamProperties.InitialPublicationMode;
import com.syvirel.tech.streaming.IStreamProperties.InitialState;
import com.syvirel.tech.streaming.impl.StreamProperties;
import com.syvirel.tech.streaming.impl.StreamingService;

import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

/**
 * The beans of the shipped manager, its schema, cube and streaming service in an MBean server:
 * their attributes and operations; the thread dump.
 */
class MonitoringTest {

	@Test
	void beansInAnMBeanServer() throws Exception {
		final IActivePivotManager manager = CubeTestSupport.manager();
		final MBeanServer server = MBeanServerFactory.newMBeanServer();
		final DynamicActivePivotManagerMBean managerBean = new DynamicActivePivotManagerMBean(manager);
		managerBean.register(server);
		final DynamicActivePivotSchemaMBean schemaBean = new DynamicActivePivotSchemaMBean("TradingSchema", managerBean, CubeTestSupport.schema(manager));
		schemaBean.register(server);
		new DynamicActivePivotMBean("Trading", schemaBean, CubeTestSupport.cube(manager)).register(server);
		final StreamingService streaming = new StreamingService();
		streaming.setDependencies(Arrays.asList(manager, new MdxStreamRegister()));
		streaming.createStream(new MDXQuery("SELECT FROM [Trading]"), new StreamProperties("s", "q", "d", InitialState.STARTED, InitialPublicationMode.SYNC, true, null, false));
		new DynamicStreamingServiceMBean("StreamingService", managerBean, new StreamingServiceMonitor(streaming)).register(server);

		final ObjectName managerName = new ObjectName("com.syvirel.monitoring:node0=\"Manager\"");
		assertArrayEquals(new String[] { "Trading" }, (String[]) server.getAttribute(managerName, "Pivots"));
		assertEquals("No valid licence is installed", server.getAttribute(managerName, "License Status"));
		assertTrue(((String) server.invoke(managerName, "Dump all threads", new Object[0], new String[0])).contains("\"main\""));
		final ObjectName schemaName = new ObjectName("com.syvirel.monitoring:node0=\"Manager\",node1=\"TradingSchema\"");
		assertEquals(5, ((String[]) server.getAttribute(schemaName, "Fields")).length);
		final ObjectName cubeName = new ObjectName("com.syvirel.monitoring:node0=\"Manager\",node1=\"TradingSchema\",node2=\"Trading\"");
		assertArrayEquals(new String[] { "Amount.SUM [SUM]" }, (String[]) server.getAttribute(cubeName, "Measures"));

		final ObjectName streamsName = new ObjectName("com.syvirel.monitoring:node0=\"Manager\",node1=\"StreamingService\"");
		assertArrayEquals(new String[] { "s - MDX" }, (String[]) server.getAttribute(streamsName, "Streams"));
		final String[] text = { String.class.getName() };
		assertEquals("Stream s is successfully stopped.", server.invoke(streamsName, "stopStream", new Object[] { "s" }, text));
		assertEquals(IAgent.State.STOPPED, streaming.getStream("s").getStatus());
		assertEquals("Unknown stream: x", server.invoke(streamsName, "stopStream", new Object[] { "x" }, text));
		assertTrue(((String) server.invoke(managerName, "Run Mdx query", new Object[] { "SELECT FROM [Trading]" }, text)).contains("license is not valid"));

		assertTrue(MonitoringUtils.dumpAllThreads().contains("\"main\""));
	}
}
