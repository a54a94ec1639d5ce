package com.syvirel.biz.pivot.streaming.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.impl.CubeTestSupport;
import com.syvirel.biz.pivot.monitoring.impl.StreamSnapshotService;
import com.syvirel.biz.pivot.monitoring.impl.StreamingServiceMonitor;
import com.syvirel.biz.pivot.query.impl.MDXDrillthroughQuery;
import com.syvirel.biz.pivot.query.impl.MDXQuery;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamProperties.InitialPublicationMode;
import com.syvirel.tech.streaming.IStreamProperties.InitialState;
import com.syvirel.tech.streaming.StreamingServiceException;
import com.syvirel.tech.streaming.impl.FailureEvent;
import com.syvirel.tech.streaming.impl.StreamProperties;
import com.syvirel.tech.streaming.impl.StreamingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * MDX and MDX drillthrough streams opened on the streaming service of the shipped manager: the
 * licence refuses their queries, and a long polling listener of their domain gets the refusals;
 * the monitor and the snapshot service report the streams.
 */
class StreamingTest {

	static StreamProperties properties(String id) {
		return new StreamProperties(id, id, "domain", InitialState.STARTED, InitialPublicationMode.SYNC, true, null, false);
	}

	@Test
	void streamsAndLongPolling() throws Exception {
		final IActivePivotManager manager = CubeTestSupport.manager();
		CubeTestSupport.add(manager, null, new Object[] { 1L, "D1", "B1", "EUR", 10.0 });
		final StreamingService service = new StreamingService();
		final MdxStreamRegister mdxStreams = new MdxStreamRegister();
		final DrillthroughStreamRegister drillthroughStreams = new DrillthroughStreamRegister();
		service.setDependencies(Arrays.asList(manager, mdxStreams, drillthroughStreams));
		final String listener = service.openListener("domain");

		service.createStream(new MDXQuery("SELECT [Measures].[Amount.SUM] ON 0 FROM [Trading]"), properties("mdx"));
		service.createStream(new MDXDrillthroughQuery("DRILLTHROUGH SELECT FROM [Trading]"), properties("drill"));
		assertThrows(StreamingServiceException.class, () -> service.createStream(new MDXQuery("SELECT FROM [Trading]"), properties("mdx")));
		assertThrows(StreamingServiceException.class, () -> service.createStream(null, properties("none")));

		final List<IStreamEvent> events = new ArrayList<>();
		for (int i = 0; i < 10 && events.size() < 2; i++) {
			events.addAll(service.poll(listener, 1000));
		}
		assertEquals(2, events.size(), events.toString());
		for (IStreamEvent event : events) {
			assertTrue(((FailureEvent) event).getStackTrace().contains("license is not valid"), event.toString());
		}

		final StreamingServiceMonitor monitor = new StreamingServiceMonitor(service);
		assertArrayEquals(new String[] { "drill - MDX_DRILLTHROUGH", "mdx - MDX" }, monitor.getStreams());
		final StreamSnapshotService snapshots = new StreamSnapshotService();
		snapshots.setStreamingService(service);
		assertEquals(Set.of("MDX", "MDX_DRILLTHROUGH"), snapshots.doSnapshotStreams(service.getStreams()).getStreamsByPluginKey().keySet());
		assertTrue(service.closeStream("mdx"));
		assertFalse(service.closeStream("mdx"));
		assertEquals(1, service.getStreams().size());

		CubeTestSupport.add(manager, null, new Object[] { 2L, "D2", "B2", "USD", 5.0 });
		assertTrue(service.closeListener(listener));
		assertThrows(StreamingServiceException.class, () -> service.poll(listener, 10));
	}
}
