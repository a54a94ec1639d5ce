package com.syvirel.biz.pivot.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.InvalidLicenseException;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughProperties;
import com.syvirel.biz.pivot.context.impl.AsOfEpoch;
import com.syvirel.biz.pivot.context.impl.Branch;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.query.DrillthroughMaxRowsException;
import com.syvirel.biz.pivot.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.impl.NotificationTaskCreator;
import com.syvirel.biz.pivot.query.aggregates.impl.TransactionStream;
import com.syvirel.biz.pivot.query.impl.DrillthroughHeadersQuery;
import com.syvirel.biz.pivot.query.impl.DrillthroughQuery;
import com.syvirel.biz.pivot.query.impl.StreamEventProcessingQuery;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.query.impl.GetAggregatesQuery;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.QueryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinTask;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The jobs of the cube engine on the shipped manager description, behind the licence check. */
class CubeJobsTest {

	static final Object[][] ROWS = { { 1L, "D1", "B1", "EUR", 10.0 }, { 2L, "D1", "B2", "USD", 5.0 }, { 3L, "D2", "B3", "EUR", 2.5 } };

	static final String TOP = "AllMember|AllMember|AllMember";

	static GetAggregatesQuery query(String... locations) {
		return new GetAggregatesQuery(Arrays.stream(locations).map(Location::new).collect(Collectors.toList()), Collections.singletonList("Amount.SUM"));
	}

	/** The cells of a version: location/measure to value */
	static Map<String, Object> cells(ActivePivotVersion v, String... locations) throws Exception {
		final Map<String, Object> values = new TreeMap<>();
		CubeTestSupport.run(v, query(locations)).forEachCell((l, measure, value) -> values.put(l.toString(), value) == null);
		return values;
	}

	static IActivePivotManager fed() throws Exception {
		IActivePivotManager m = CubeTestSupport.manager();
		CubeTestSupport.add(m, null, ROWS);
		return m;
	}

	@Test
	void buildInitAndRefusedStart() throws Exception {
		List<LogRecord> severe = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) {
				if (r.getLevel() == Level.SEVERE) {
					severe.add(r);
				}
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger.getLogger("").addHandler(handler);
		Object[] built;
		try {
			built = CubeTestSupport.build();
		} finally {
			Logger.getLogger("").removeHandler(handler);
		}
		IActivePivotManager m = (IActivePivotManager) built[0];
		assertEquals(Collections.singleton("TradingSchema"), m.getSchemas().keySet());
		MultiVersionActivePivot cube = CubeTestSupport.cube(m);
		assertEquals(Arrays.asList("Measures", "Desk", "Currency", "TradeId"), cube.getHead().getDimensions().stream().map(d -> d.getName()).collect(Collectors.toList()));
		// the refusal, and the manager's report naming the schema and the licence
		assertInstanceOf(InvalidLicenseException.class, built[1]);
		assertTrue(severe.stream().anyMatch(r -> new SimpleFormatter().formatMessage(r).contains("TradingSchema")
				&& r.getThrown() instanceof InvalidLicenseException), severe.toString());
		// a description that does not validate is refused
		IActivePivotManagerDescription twice = CubeTestSupport.description();
		((List) twice.getSchemas()).add(twice.getSchemas().get(0));
		Exception refused = assertThrows(QuartetRuntimeException.class, () -> new ActivePivotManagerBuilder(twice).build());
		assertTrue(refused.getMessage().contains("Two schemas have the id TradingSchema"), refused.getMessage());
		// a query through a version's execute is refused too
		assertThrows(QueryException.class, () -> cube.getHead().execute(query(TOP)));
	}

	@Test
	void feedMakesNewEpochsAndOldOnesStay() throws Exception {
		IActivePivotManager m = CubeTestSupport.manager();
		ActivePivotVersion v0 = CubeTestSupport.head(m);
		CubeTestSupport.add(m, null, ROWS);
		ActivePivotVersion v1 = CubeTestSupport.head(m);
		CubeTestSupport.remove(m, ROWS[0]);
		CubeTestSupport.add(m, null, new Object[] { 4L, "D1", "B2", "USD", 7.0 });
		ActivePivotVersion v3 = CubeTestSupport.head(m);
		assertTrue(v0.getEpochId() < v1.getEpochId() && v1.getEpochId() < v3.getEpochId());
		assertTrue(cells(v0, TOP).isEmpty());
		assertEquals(Collections.singletonMap(TOP, 17.5), cells(v1, TOP));
		// trade 1 removed, trade 4 added: 5 + 2.5 + 7
		assertEquals(Collections.singletonMap(TOP, 14.5), cells(v3, TOP));
		// the schema rebuilt from its datastore
		CubeTestSupport.schema(m).rebuild();
		assertEquals(Collections.singletonMap(TOP, 14.5), cells(CubeTestSupport.head(m), TOP));
	}

	@Test
	void getAggregatesSingleAndWildcard() throws Exception {
		ActivePivotVersion head = CubeTestSupport.head(fed());
		// a member the cube does not know gives no cell
		assertTrue(cells(head, "AllMember\\Nope|AllMember|AllMember").isEmpty());
		Map<String, Object> values = cells(head, TOP, "AllMember\\D1|AllMember|AllMember", "AllMember\\D1\\[*]|AllMember|AllMember",
				"AllMember|AllMember\\[*]|AllMember");
		assertEquals(Map.of(TOP, 17.5, "AllMember\\D1|AllMember|AllMember", 15.0, "AllMember\\D1\\B1|AllMember|AllMember", 10.0,
				"AllMember\\D1\\B2|AllMember|AllMember", 5.0, "AllMember|AllMember\\EUR|AllMember", 12.5, "AllMember|AllMember\\USD|AllMember", 5.0), values);
		// the currencies, reduced from the desks by currency of the same query
		assertEquals(Map.of("AllMember\\D1|AllMember\\EUR|AllMember", 10.0, "AllMember\\D1|AllMember\\USD|AllMember", 5.0, "AllMember\\D2|AllMember\\EUR|AllMember", 2.5,
				"AllMember|AllMember\\EUR|AllMember", 12.5, "AllMember|AllMember\\USD|AllMember", 5.0),
				cells(head, "AllMember\\[*]|AllMember\\[*]|AllMember", "AllMember|AllMember\\[*]|AllMember"));
	}

	@Test
	void drillthroughWithMaxRows() throws Exception {
		ActivePivotVersion v = CubeTestSupport.head(fed());
		Object rows = CubeTestSupport.run(v, new DrillthroughQuery(Collections.singletonList(new Location(TOP)), 0, 10, (String) null, false));
		assertEquals(3, ((java.util.Collection<?>) rows).size(), String.valueOf(rows));
		assertEquals(Arrays.asList("Amount", "Book", "Currency", "Desk", "TradeId"),
				CubeTestSupport.run(v, new DrillthroughHeadersQuery()).stream().map(h -> h.getName()).collect(Collectors.toList()));
		IActivePivotContext context = v.getContext();
		context.set(IDrillthroughProperties.class, new DrillthroughProperties(2));
		Exception e = assertThrows(Exception.class,
				() -> CubeTestSupport.run(v, new DrillthroughQuery(Collections.singletonList(new Location(TOP)), 0, 10, (String) null, false)));
		assertInstanceOf(DrillthroughMaxRowsException.class, e.getCause(), e.toString());
	}

	@Test
	void continuousQueryGetsChangedCells() throws Exception {
		IActivePivotManager m = fed();
		MultiVersionActivePivot cube = CubeTestSupport.cube(m);
		List<IContinuousQueryUpdate<ICellSet>> updates = new ArrayList<>();
		List<String> told = new ArrayList<>();
		IContinuousQueryListener<ICellSet, ?> listener = new IContinuousQueryListener() {
			public void registration(IContinuousQuery q) {
				told.add("registration " + q.getName());
			}

			public void viewUpdated(IContinuousQueryUpdate update) {
				updates.add(update);
			}

			public void deregistration(IContinuousQuery q) {
				told.add("deregistration " + q.getName());
			}
		};
		List<IActivePivotTransactionInfo> commits = CubeTestSupport.commits(cube);
		cube.registerContinuousQuery("q", query("AllMember\\[*]|AllMember|AllMember"), null, (List) Collections.singletonList(listener));
		assertEquals(Collections.singletonList("registration q"), told);
		CubeTestSupport.add(m, null, new Object[] { 4L, "D2", "B3", "EUR", 1.0 });
		cube.awaitNotifications();
		// the engine's processing of the commit goes through the version's execute: refused; behind it:
		ActivePivotVersion head = cube.getHead();
		AAggregatesContinuousQueryEngine engine = (AAggregatesContinuousQueryEngine) cube.getAggregatesContinuousQueryEngine();
		IActivePivotTransactionInfo info = commits.get(0);
		List<NotificationTaskCreator<?>> creators = (List) CubeTestSupport.run(head,
				new StreamEventProcessingQuery<>(engine.getRegistry().snapshot(TransactionStream.PLUGIN_TYPE, info, head), info, 1L));
		for (NotificationTaskCreator<?> creator : creators) {
			creator.createNotificationTasks().forEach(ForkJoinTask::invoke);
		}
		// the changed cell only: desk D2 now 2.5 + 1
		assertEquals(1, updates.size());
		ICellSet added = updates.get(0).getAdded();
		assertEquals(Collections.singleton(new Location("AllMember\\D2|AllMember|AllMember")), added.getLocations());
		assertEquals(3.5, added.getCellValue(new Location("AllMember\\D2|AllMember|AllMember"), "Amount.SUM"));
		cube.unregisterContinuousQuery("q");
		assertTrue(engine.getAllRegisteredQueries().isEmpty());
		assertEquals(Arrays.asList("registration q", "deregistration q"), told);
	}

	@Test
	void rangeLocationMakesTheLevelAWildcard() throws Exception {
		ILevelInfo desk = CubeTestSupport.head(CubeTestSupport.manager()).getHierarchies().get(1).getLevels().get(1).getLevelInfo();
		// the path of Desk is cut at the level Desk, whose coordinate becomes a wildcard
		for (String path : new String[] { "AllMember\\D1", "AllMember\\D1\\B1" }) {
			assertEquals(new Location("AllMember\\[*]|AllMember|AllMember"), LocationUtil.createRangeLocation(List.of(desk), new Location(path + "|AllMember|AllMember")));
		}
	}

	@Test
	void queryAtEpochAndOnBranch() throws Exception {
		IActivePivotManager m = fed();
		MultiVersionActivePivot cube = CubeTestSupport.cube(m);
		long epoch = cube.getHead().getEpochId();
		CubeTestSupport.add(m, "what-if", new Object[] { 5L, "D2", "B3", "EUR", 100.0 });
		IActivePivotContext context = cube.getContext();
		context.set(IBranch.class, new Branch("what-if"));
		assertEquals(Collections.singletonMap(TOP, 117.5), cells(cube.selectVersion(query(TOP)), TOP));
		context.set(IBranch.class, null);
		context.set(IAsOfEpoch.class, new AsOfEpoch(epoch));
		assertEquals(Collections.singletonMap(TOP, 17.5), cells(cube.selectVersion(query(TOP)), TOP));
		context.set(IAsOfEpoch.class, new AsOfEpoch(epoch - 1, true));
		assertThrows(QueryException.class, () -> cube.selectVersion(query(TOP)));
		context.set(IAsOfEpoch.class, null);
		assertEquals(Collections.singletonMap(TOP, 17.5), cells(cube.selectVersion(query(TOP)), TOP));
	}
}
