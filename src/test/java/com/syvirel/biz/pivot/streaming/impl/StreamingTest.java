package com.syvirel.biz.pivot.streaming.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.InvalidLicenseException;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.dto.AggregateDTO;
import com.syvirel.biz.pivot.dto.CellDTO;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.CubeTestSupport;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.MultiVersionActivePivot;
import com.syvirel.biz.pivot.monitoring.impl.DrillthroughStreamTranslator;
import com.syvirel.biz.pivot.monitoring.impl.StreamSnapshotService;
import com.syvirel.biz.pivot.monitoring.impl.StreamingServiceMonitor;
import com.syvirel.biz.pivot.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.impl.NotificationTaskCreator;
import com.syvirel.biz.pivot.query.aggregates.impl.TransactionStream;
import com.syvirel.biz.pivot.query.impl.DrillthroughQuery;
import com.syvirel.biz.pivot.query.impl.GetAggregatesQuery;
import com.syvirel.biz.pivot.query.impl.MDXDrillthroughQuery;
import com.syvirel.biz.pivot.query.impl.MDXQuery;
import com.syvirel.biz.pivot.query.impl.MapDrillthroughQuery;
import com.syvirel.biz.pivot.query.impl.MapGetAggregatesQuery;
import com.syvirel.biz.pivot.query.impl.StreamEventProcessingQuery;
import com.syvirel.biz.pivot.query.registration.impl.ANonBlockingRegistration;
import com.syvirel.biz.pivot.query.registration.impl.NonBlockingRegistrationUtil;
import com.syvirel.biz.pivot.streaming.IMdxStream;
import com.syvirel.biz.pivot.streaming.IMdxStreamIdentifier;
import com.syvirel.biz.pivot.streaming.IMdxStreamNode;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.impl.BasicSelectExecutor;
import com.syvirel.pivot.mdx.realtime.impl.MdxRegistration;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamProperties.InitialPublicationMode;
import com.syvirel.tech.streaming.IStreamProperties.InitialState;
import com.syvirel.tech.streaming.StreamingServiceException;
import com.syvirel.tech.streaming.impl.FailureEvent;
import com.syvirel.tech.streaming.impl.StreamProperties;
import com.syvirel.tech.streaming.impl.StreamingService;
import com.syvirel.tech.streaming.sharing.IStreamIdentifier;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;

import org.junit.jupiter.api.Test;

/**
 * Streams opened on the streaming service of the shipped manager: the licence refuses the queries
 * that go through a version's execute, and a long polling listener of their domain gets the
 * refusals; the monitor and the snapshot service report (and reload) the streams. Behind the check,
 * the MDX and GetAggregates streams get the cells of what each commit changed, until closed.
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

		assertRefused(service, listener, 2);

		// a map drillthrough stream registers its continuous query through the version's execute: refused
		final Exception map = assertThrows(StreamingServiceException.class,
				() -> service.createStream(new MapDrillthroughQuery("Trading", null, null, null, false, 0, -1), properties("map")));
		assertInstanceOf(InvalidLicenseException.class, map.getCause().getCause().getCause(), map.toString());

		final StreamingServiceMonitor monitor = new StreamingServiceMonitor(service);
		assertArrayEquals(new String[] { "drill - MDX_DRILLTHROUGH", "mdx - MDX" }, monitor.getStreams());
		final StreamSnapshotService snapshots = new StreamSnapshotService();
		snapshots.setStreamingService(service);
		assertEquals(Set.of("MDX", "MDX_DRILLTHROUGH"), snapshots.doSnapshotStreams(service.getStreams()).getStreamsByPluginKey().keySet());
		// reloaded from their snapshot (which keeps no publication mode), the streams get the same refusals
		final String reloaded = service.openListener("StreamSnapshotService_domain");
		assertEquals(2, snapshots.createStreams(snapshots.doSnapshotStreams(service.getStreams())));
		// the reloaded MDX stream joins the node of the same query, which holds the refusal
		assertRefused(service, reloaded, 2);
		assertTrue(service.closeStream("mdx"));
		assertFalse(service.closeStream("mdx"));
		assertEquals(3, service.getStreams().size());

		CubeTestSupport.add(manager, null, new Object[] { 2L, "D2", "B2", "USD", 5.0 });
		assertTrue(service.closeListener(listener));
		assertThrows(StreamingServiceException.class, () -> service.poll(listener, 10));
	}

	@Test
	void drillthroughStreamSnapshotKeepsUnformattedValues() {
		final DrillthroughQuery query = new DrillthroughQuery();
		query.setIsFormatted(false);
		final DrillthroughStreamTranslator translator = new DrillthroughStreamTranslator();
		assertFalse(translator.decodeQuery(translator.encodeQuery(query)).getIsFormatted());
	}

	/** Polls until that many streams have published, each event the licence refusal (an MDX node may publish it again as it resynchronizes). */
	static void assertRefused(StreamingService service, String listener, int streams) throws Exception {
		final List<String> events = new ArrayList<>();
		for (int i = 0; i < 10 && events.stream().map(e -> e.split(" ")[0]).distinct().count() < streams; i++) {
			events.addAll(poll(service, listener, 1));
		}
		assertEquals(streams, events.stream().map(e -> e.split(" ")[0]).distinct().count(), events.toString());
		events.forEach(event -> assertTrue(event.contains("license is not valid"), event));
	}

	interface Call {
		Object call(Object[] args) throws Exception;
	}

	/** An object doing what the target does, but answering the calls of the method {@code name} with {@code call}. */
	static <T> T around(Class<T> type, T target, String name, Call call) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			try {
				return m.getName().equals(name) ? call.call(a) : m.invoke(target, a);
			} catch (InvocationTargetException | ExecutionException e) {
				throw e.getCause();
			}
		}));
	}

	/** The version, whose queries run through the attached query its execute would run (behind the licence check). */
	static IActivePivotVersion behind(IActivePivotVersion v) {
		return around(IActivePivotVersion.class, v, "execute", a -> CubeTestSupport.run((ActivePivotVersion) v, (IQuery<?>) a[0]));
	}

	/** Adds rows in a master transaction and waits for the cube to notify its listeners. */
	static void add(IActivePivotManager manager, Object[]... rows) throws Exception {
		CubeTestSupport.add(manager, null, rows);
		CubeTestSupport.cube(manager).awaitNotifications();
	}

	/** The events the listener gets, polled until there are n (or none comes for a while). */
	static List<String> poll(StreamingService service, String listener, int n) throws Exception {
		final List<String> events = new ArrayList<>();
		for (List<IStreamEvent> polled; events.size() < n && !(polled = service.poll(listener, 500)).isEmpty();) {
			for (IStreamEvent e : polled) {
				final List<Object> values = new ArrayList<>();
				final List<CellDTO> cells = e instanceof CellEvent ? ((CellEvent) e).getCells()
						: e instanceof CellSetEvent ? ((CellSetEvent) e).getCellSet().getCells() : Collections.emptyList();
				cells.forEach(c -> values.add(c.getValue()));
				if (e instanceof AggregatesEvent) {
					((AggregatesEvent) e).getAggregates().forEach(a -> values.add(a.getLocation() + "=" + a.getValues().get("Amount.SUM")));
					Collections.sort((List) values);
				}
				events.add(e.getStreamId() + " " + e.getClass().getSimpleName() + " " + (e instanceof FailureEvent ? ((FailureEvent) e).getStackTrace() : values));
			}
		}
		return events;
	}

	@Test
	void mdxStreamsShareANodeAndGetTheChangedCells() throws Exception {
		final IActivePivotManager manager = CubeTestSupport.manager();
		add(manager, new Object[] { 1L, "D1", "B1", "EUR", 10.0 });
		// the select the node registers runs behind the licence check
		final MdxStreamRegister register = new MdxStreamRegister() {
			@Override
			protected IMdxStreamNode createNode(IStreamIdentifier identifier, IMdxStream stream) {
				return new MdxStreamNode(this, (IMdxStreamIdentifier) identifier, stream) {
					@Override
					protected MdxRegistration createRegistration() {
						final ICatalog catalog = manager.getCatalogs().get("Catalog");
						return new MdxRegistration(catalog, getMdx(), this, 1, 0) {
							@Override
							protected BasicSelectExecutor createExecutor() {
								return new BasicSelectExecutor(catalog, mdx, null) {
									@Override
									public void executeOn(IActivePivotVersion version) throws MdxException {
										super.executeOn(behind(version));
									}
								};
							}
						};
					}
				};
			}
		};
		final StreamingService service = new StreamingService();
		service.setDependencies(Arrays.asList(manager, register, new DrillthroughStreamRegister()));
		final String listener = service.openListener("domain");
		final String mdx = "SELECT [Desk].[Desk].[Desk].Members ON 0 FROM [Trading] WHERE [Measures].[Amount.SUM]";
		service.createStream(new MDXQuery(mdx), properties("a"));
		add(manager, new Object[] { 2L, "D1", "B2", "USD", 5.0 });
		service.createStream(new MDXQuery(mdx), properties("b"));
		assertEquals(1, register.getNbNodes());
		// b joins the node, whose cells it gets; a commit with a new desk changes the axes: new cell sets
		assertEquals(List.of("a CellSetEvent [10.0]", "a CellEvent [15.0]", "b CellSetEvent [15.0]"), poll(service, listener, 3));
		add(manager, new Object[] { 3L, "D2", "B2", "USD", 1.0 }, new Object[] { 4L, "D1", "B2", "USD", 1.0 });
		assertEquals(Set.of("a CellSetEvent [16.0, 1.0]", "b CellSetEvent [16.0, 1.0]"), Set.copyOf(poll(service, listener, 2)));
		add(manager, new Object[] { 5L, "D2", "B2", "USD", 1.0 });
		assertEquals(Set.of("a CellEvent [2.0]", "b CellEvent [2.0]"), Set.copyOf(poll(service, listener, 2)));
		service.closeStream("a");
		add(manager, new Object[] { 6L, "D2", "B2", "USD", 1.0 });
		assertEquals(List.of("b CellEvent [3.0]"), poll(service, listener, 2));
		service.closeStream("b");
		assertEquals(0, register.getNbNodes());
		add(manager, new Object[] { 7L, "D2", "B2", "USD", 1.0 });
		assertEquals(List.of(), poll(service, listener, 1));
	}

	@Test
	void getAggregatesStreamGetsTheChangedAggregates() throws Exception {
		final IActivePivotManager manager = CubeTestSupport.manager();
		CubeTestSupport.add(manager, null, new Object[] { 1L, "D1", "B1", "EUR", 10.0 });
		final MultiVersionActivePivot cube = CubeTestSupport.cube(manager);
		final List<IActivePivotTransactionInfo> commits = CubeTestSupport.commits(cube);
		// the stream's first view is taken on the head behind the licence check
		final IMultiVersionActivePivot cubeBehind = around(IMultiVersionActivePivot.class, cube, "getHead", a -> behind(cube.getHead()));
		final StreamingService service = new StreamingService();
		service.setDependencies(Arrays.asList(around(IActivePivotManager.class, manager, "getActivePivots", a -> Collections.singletonMap("Trading", cubeBehind)),
				new MdxStreamRegister(), new DrillthroughStreamRegister()));
		final String listener = service.openListener("domain");
		service.createStream(new GetAggregatesQuery("Trading", Collections.singletonList(new Location("AllMember\\[*]|AllMember|AllMember")),
				Collections.singletonList("Amount.SUM"), null, null), properties("gaq"));
		// the same cells asked by level and member
		service.createStream(new MapGetAggregatesQuery("Trading", List.of(Map.of("Desk", ILocation.WILDCARD)), List.of("Amount.SUM"), null), properties("map"));
		CubeTestSupport.add(manager, null, new Object[] { 2L, "D2", "B2", "USD", 5.0 }, new Object[] { 3L, "D1", "B2", "USD", 1.0 });
		cube.awaitNotifications();
		// the engine's processing of the commit goes through the version's execute: refused; behind it:
		final ActivePivotVersion head = cube.getHead();
		final AAggregatesContinuousQueryEngine engine = (AAggregatesContinuousQueryEngine) cube.getAggregatesContinuousQueryEngine();
		for (NotificationTaskCreator<?> creator : (List<NotificationTaskCreator<?>>) (List) CubeTestSupport.run(head,
				new StreamEventProcessingQuery<>(engine.getRegistry().snapshot(TransactionStream.PLUGIN_TYPE, commits.get(0), head), commits.get(0), 1L))) {
			creator.createNotificationTasks().forEach(ForkJoinTask::invoke);
		}
		final List<String> events = poll(service, listener, 4);
		Collections.sort(events);
		assertEquals(List.of("gaq AggregatesEvent [AllMember\\D1|AllMember|AllMember=10.0]",
				"gaq AggregatesEvent [AllMember\\D1|AllMember|AllMember=11.0, AllMember\\D2|AllMember|AllMember=5.0]",
				"map AggregatesEvent [AllMember\\D1|AllMember|AllMember=10.0]",
				"map AggregatesEvent [AllMember\\D1|AllMember|AllMember=11.0, AllMember\\D2|AllMember|AllMember=5.0]"), events);
		assertTrue(service.closeStream("gaq") && service.closeStream("map"));
		assertTrue(engine.getAllRegisteredQueries().isEmpty());
	}

	@Test
	void cancelledRegistrationStopsRetryingForever() throws Exception {
		final MultiVersionActivePivot cube = CubeTestSupport.cube(CubeTestSupport.manager());
		final ANonBlockingRegistration registration = new ANonBlockingRegistration() {
			protected void doInit(IActivePivotVersion latest) {
			}

			protected void doRegister(IMultiVersionActivePivot mvPivot, IActivePivotContext context) {
			}

			protected IActivePivotVersion doValidateDependencies(IMultiVersionActivePivot mvPivot) {
				return null;
			}

			protected boolean doCompleteRegistration(IActivePivotVersion validatedVersion) {
				return false;
			}

			public void onStop() {
			}

			public void onAsyncException(IEpoch epoch, Exception exception) {
			}
		};
		registration.cancel();
		// unbounded synchronous attempts: the cancelled registration ends them at once
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertTrue(NonBlockingRegistrationUtil.register(cube, registration, -1, 0)));
	}
}
