package com.syvirel.biz.pivot.impl;

import static com.syvirel.biz.pivot.impl.CubeJobsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.EpochHistory;
import com.selsaren.store.IDatastore;
import com.selsaren.store.build.impl.DatastoreBuilder;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.impl.ASimpleCalculatedDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.impl.NameDrillthroughColumn;
import com.syvirel.biz.pivot.context.impl.AsOfEpoch;
import com.syvirel.biz.pivot.context.impl.QueriesTimeLimit;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotDescription;
import com.syvirel.biz.pivot.definitions.impl.AggregatesCacheDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.query.QueryTimeoutException;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.impl.DrillthroughHeadersQuery;
import com.syvirel.biz.pivot.query.impl.DrillthroughQuery;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.query.QueryException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

/** Time limit, aggregates cache, drillthrough columns, rebuilds and epoch policy, behind the licence check. */
class CubeRuntimeJobsTest {

	static final String D1 = "AllMember\\D1|AllMember|AllMember", D2 = "AllMember\\D2|AllMember|AllMember";

	/** A calculated column that takes 1.2 s a row. */
	@QuartetExtendedPluginValue(intf = ICalculatedDrillthroughColumn.class, key = "Slow")
	public static class Slow extends ASimpleCalculatedDrillthroughColumn {
		public Slow(String name, String fields, Properties properties) {
			super(name, fields, properties);
		}

		protected Object evaluate(Object value) {
			LockSupport.parkNanos(1_200_000_000L);
			return value;
		}

		public String getType() {
			return "Slow";
		}
	}

	static DrillthroughQuery drill(String location, int first, int max) {
		return new DrillthroughQuery(Collections.singletonList(new Location(location)), first, max, (String) null, false);
	}

	static DrillthroughProperties column(String key) {
		return new DrillthroughProperties(null, null, List.of(new CalculatedDrillthroughColumnDescription(key, "C", "Desk", null)), null);
	}

	@Test
	void queriesTimeLimitStopsLongQuery() throws Exception {
		ActivePivotVersion v = CubeTestSupport.head(fed());
		IActivePivotContext context = v.getContext();
		context.set(IDrillthroughProperties.class, column("Slow"));
		// the row of D2 takes 1.2 s: a limit of 1 s stops the query
		context.set(IQueriesTimeLimit.class, new QueriesTimeLimit(1));
		assertThrows(QueryTimeoutException.class, () -> CubeTestSupport.execute(v, drill(D2, 0, 10)));
		assertTrue(v.session.mvPivot.topQueriesFutures.isEmpty());
	}

	@Test
	void aggregatesCacheServesWithinAVersion() throws Exception {
		IActivePivotManagerDescription d = CubeTestSupport.description();
		((ActivePivotDescription) d.getSchemas().get(0).getActivePivotSchemaDescription().getActivePivotInstanceDescriptions().get(0)
				.getActivePivotDescription()).setAggregatesCacheDescription(new AggregatesCacheDescription(100));
		IActivePivotManager m = CubeTestSupport.manager(d);
		CubeTestSupport.add(m, null, ROWS);
		ActivePivotVersion v = CubeTestSupport.head(m);
		IAggregatesCache<?> cache = v.getAggregatesCache();
		for (long hits = 0; hits < 2; hits++) {
			assertEquals(Map.of(D1, 15.0), cells(v, D1));
			assertEquals(hits, cache.getStatistics().retrieveStatistic("Cache hits"));
			assertEquals(1, cache.getNbOfEntries());
		}
		// past its capacity the least recently used entry goes: D1 is asked again
		cache.setCapacity(1);
		cells(v, D2);
		// the query's cache maintenance runs in the pool once the query is done: wait for the eviction
		for (int i = 0; i < 500 && cache.getNbOfEntries() > 1; i++) {
			Thread.sleep(10);
		}
		assertEquals(1, cache.getNbOfEntries());
		assertEquals(Map.of(D1, 15.0), cells(v, D1));
		assertEquals(1L, cache.getStatistics().retrieveStatistic("Cache hits"));
		// a new version has its own cache; the old one is discarded
		CubeTestSupport.add(m, null, new Object[] { 4L, "D1", "B1", "EUR", 1.0 });
		assertTrue(cache.isDiscarded());
		assertEquals(Map.of(D1, 16.0), cells(CubeTestSupport.head(m), D1));
	}

	@Test
	void drillthroughCalculatedColumnAndPaging() throws Exception {
		ActivePivotVersion v = CubeTestSupport.head(fed());
		IActivePivotContext context = v.getContext();
		context.set(IDrillthroughProperties.class, column(NameDrillthroughColumn.TYPE));
		// the second row only, with the column C: the name of the desk
		assertEquals("[[5.0, B2, D1, USD, D1, 2]]", CubeTestSupport.run(v, drill(TOP, 1, 1)).stream()
				.map(r -> Arrays.toString(r.getContent())).collect(Collectors.toList()).toString());
		assertEquals(Arrays.asList("Amount", "Book", "C", "Currency", "Desk", "TradeId"),
				CubeTestSupport.run(v, new DrillthroughHeadersQuery()).stream().map(h -> h.getName()).collect(Collectors.toList()));
		// at most 2 rows: 2 rows of D1 pass, so do the 2 rows after the first
		context.set(IDrillthroughProperties.class, new DrillthroughProperties(2));
		assertEquals(2, CubeTestSupport.run(v, drill(D1, 0, -1)).size());
		assertEquals(2, CubeTestSupport.run(v, drill(TOP, 1, -1)).size());
	}

	@Test
	void drillthroughPagesPastTheFirstRows() throws Exception {
		IActivePivotManager m = fed();
		CubeTestSupport.add(m, null, LongStream.range(4, 20).mapToObj(id -> new Object[] { id, "D1", "B1", "EUR", 1.0 }).toArray(Object[][]::new));
		ActivePivotVersion v = CubeTestSupport.head(m);
		// 19 rows: all but the first 2 with no limit or the largest one, none past the last row
		assertEquals(17, CubeTestSupport.run(v, drill(TOP, 2, -1)).size());
		assertEquals(17, CubeTestSupport.run(v, drill(TOP, 2, Integer.MAX_VALUE)).size());
		assertEquals(0, CubeTestSupport.run(v, drill(TOP, 30, 10)).size());
	}

	@Test
	void periodicRebuilder() throws Exception {
		IActivePivotManager m = fed();
		CountDownLatch rebuilt = new CountDownLatch(2);
		PeriodicActivePivotSchemaRebuilder rebuilder = new PeriodicActivePivotSchemaRebuilder() {
			protected void rebuild() {
				super.rebuild();
				rebuilt.countDown();
			}
		}.setManager(m).setSchemaName("TradingSchema").setPeriod(50, TimeUnit.MILLISECONDS);
		rebuilder.start();
		assertTrue(rebuilt.await(5, TimeUnit.SECONDS));
		rebuilder.stop();
		assertNull(rebuilder.getLastRebuildException());
		assertEquals(Map.of(TOP, 17.5), cells(CubeTestSupport.head(m), TOP));
		assertThrows(IllegalArgumentException.class, () -> rebuilder.setSchemaName("Nope"));
	}

	@Test
	void scheduleOfTheScheduledRebuilder() {
		// Monday 10:45: minute 30 comes in 45 min, then hourly; 9:30 in 22h45, daily; Sunday 9:30 in 5 days more, weekly
		long m = 60000L;
		long[][] expected = { { 45 * m, 60 * m }, { (22 * 60 + 45) * m, 1440 * m }, { (5 * 1440 + 22 * 60 + 45) * m, 7 * 1440 * m } };
		int[][] slots = { { -1, -1, 30 }, { -1, 9, 30 }, { Calendar.SUNDAY, 9, 30 } };
		for (int i = 0; i < 3; i++) {
			ScheduledActivePivotSchemaRebuilder.RateSchedule s = ScheduledActivePivotSchemaRebuilder.computeSchedule(slots[i][0], slots[i][1], slots[i][2],
					new GregorianCalendar(2024, Calendar.JANUARY, 1, 10, 45));
			assertArrayEquals(expected[i], new long[] { s.getStartDelay(), s.getPeriod() });
		}
		assertThrows(IllegalArgumentException.class, () -> ScheduledActivePivotSchemaRebuilder.computeSchedule(Calendar.SUNDAY, -1, 30, Calendar.getInstance()));
	}

	@Test
	void resetableManagerRebuildsFromAFreshDatastore() throws Exception {
		IActivePivotManagerDescription d = CubeTestSupport.description();
		DatastoreBuilder datastoreBuilder = new DatastoreBuilder();
		ActivePivotSchemaBuilder.createGenericDatastore(datastoreBuilder, d.getSchemas().get(0).getActivePivotSchemaDescription(), Map.of());
		ResetableActivePivotManager m = new ResetableActivePivotManager(new ActivePivotManagerBuilder(d), datastoreBuilder);
		m.init(new Properties());
		assertThrows(AgentException.class, m::start);
		CubeTestSupport.connect((ActivePivotSchema) CubeTestSupport.schema(m));
		CubeTestSupport.add(m, null, ROWS);
		IActivePivotManager old = m.current;
		// the reset stops the manager first: one the licence never let start is refused
		assertThrows(AgentException.class, m::reset);
		// behind it: a new manager on a new, empty datastore
		m.recreate();
		m.init(new Properties());
		CubeTestSupport.connect((ActivePivotSchema) CubeTestSupport.schema(m));
		assertTrue(cells(CubeTestSupport.head(m), TOP).isEmpty());
		CubeTestSupport.add(m, null, ROWS[0]);
		assertEquals(Map.of(TOP, 10.0), cells(CubeTestSupport.head(m), TOP));
		assertEquals(Map.of(TOP, 17.5), cells(CubeTestSupport.head(old), TOP));
	}

	@Test
	void epochPolicyKeepsLastAndMarkedVersions() throws Exception {
		IActivePivotManager m = CubeTestSupport.manager();
		IDatastore datastore = CubeTestSupport.datastore(m);
		EpochHistory history = new EpochHistory();
		history.markEpoch(1L);
		datastore.getEpochManager().getHistories().put("Trading", history);
		for (Object[] row : ROWS) {
			CubeTestSupport.add(m, null, row);
		}
		MultiVersionActivePivot cube = CubeTestSupport.cube(m);
		assertEquals(Arrays.asList(1L, 3L), Arrays.asList(cube.versions.keySet().toArray()));
		// the datastore too: epoch 0 and 2 are gone, epoch 1 stays
		assertEquals(1L, datastore.getVersion(IEpoch.MASTER_BRANCH_NAME, 2L).getEpochId());
		assertThrows(AbandonedEpochException.class, () -> datastore.getVersion(IEpoch.MASTER_BRANCH_NAME, 0L));
		cube.getContext().set(IAsOfEpoch.class, new AsOfEpoch(1L));
		assertEquals(Map.of(TOP, 10.0), cells(cube.selectVersion(query(TOP)), TOP));
		cube.getContext().set(IAsOfEpoch.class, new AsOfEpoch(2L));
		assertThrows(QueryException.class, () -> cube.selectVersion(query(TOP)));
	}

	@Test
	void schemaTransactionManagerNeedsAStartedSchema() throws Exception {
		IActivePivotManager m = (IActivePivotManager) CubeTestSupport.build()[0];
		((ActivePivotSchema) CubeTestSupport.schema(m)).registerDatastoreSelection();
		CubeTestSupport.add(m, null, ROWS);
		// the datastore commits; the schema's transaction manager refuses it: the licence left the schema unstarted
		assertEquals(1L, CubeTestSupport.datastore(m).getHead().getEpochId());
		assertEquals(0L, CubeTestSupport.head(m).getEpochId());
	}
}
