package com.selsaren.store.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.impl.DatastoreSchemaDescriptionBuilder;
import com.selsaren.desc.impl.FieldDescription;
import com.selsaren.desc.impl.StoreDescription;
import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.impl.KeepLastEpochPolicy;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.build.impl.DatastoreBuilder;
import com.selsaren.store.part.impl.PartitioningParser;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.ISelectionListener;
import com.selsaren.store.selection.impl.Selection;
import com.selsaren.store.transaction.ITransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.impl.CubeTestSupport;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.query.impl.DrillthroughQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Rules of transactions, keys, branches, epochs, conditions and selections. */
public class DatastoreTest {

	public static IDatastore datastore() {
		return new DatastoreBuilder().setSchemaDescription(description()).build();
	}

	static IDatastoreSchemaDescription description() {
		List<IFieldDescription> trade = Arrays.asList(new FieldDescription("id", "int"), new FieldDescription("desk", "String"),
				new FieldDescription("amount", "double"));
		List<IFieldDescription> desk = Arrays.asList(new FieldDescription("name", "String"), new FieldDescription("city", "String"));
		return new DatastoreSchemaDescriptionBuilder()
				.withStore(new StoreDescription("Trades", Arrays.asList("id"), trade, "LINE", PartitioningParser.parsePartitioning("hash4(id)")))
				.withStore(new StoreDescription("Desks", Arrays.asList("name"), desk))
				.withReference("deskRef", "Trades", "Desks", "desk", "name").build();
	}

	static List<String> column(IDatastoreVersion v, String field) {
		ICursor c = v.getQueryManager().forStore("Trades").withCondition(null).selecting(Arrays.asList("id", field)).run();
		List<String> r = new ArrayList<>();
		while (c.next()) {
			r.add(c.getRecord().read(0) + "=" + c.getRecord().read(1));
		}
		Collections.sort(r);
		return r;
	}

	@Test
	public void testTransactionsKeysAndRollback() throws Exception {
		IDatastore ds = datastore();
		ITransactionManager tm = ds.getTransactionManager();
		tm.startTransaction();
		tm.add("Trades", 1, "A", 10.0);
		tm.add("Trades", 1, "B", 11.0); // same key: replaces
		tm.add("Trades", "2", "A", "5"); // converted to the field types
		IDatastoreVersion v1 = tm.commitTransaction();
		assertEquals(1L, v1.getEpochId());
		assertEquals(Arrays.asList("1=B", "2=A"), column(v1, "desk"));

		tm.startTransaction();
		tm.remove("Trades", 2);
		tm.add("Trades", 3, "C", 1.0);
		tm.rollbackTransaction();
		assertEquals(1L, ds.getHead().getEpochId());

		tm.startTransaction("Trades");
		assertThrows(IllegalArgumentException.class, () -> tm.add("Trades", 4, "A"));
		assertThrows(IllegalStateException.class, () -> tm.add("Desks", "A", "Paris"));
		tm.updateWhere(new Selection("Trades", "amount"), BaseConditions.Equal("desk", "A"),
				new ITransactionManager.IUpdateWhereProcedure() {
					public void init(IRecordFormat selectionFormat) {}
					public void execute(IArrayReader selected, IArrayWriter writer) { writer.writeDouble(2, selected.readDouble(0) * 10); }
				});
		tm.remove("Trades", 1);
		IDatastoreVersion v2 = tm.commitTransaction();
		assertEquals(Arrays.asList("2=50.0"), column(v2, "amount"));
		// Older versions do not change
		assertEquals(Arrays.asList("1=11.0", "2=5.0"), column(ds.getVersion(IEpoch.MASTER_BRANCH_NAME, 1L), "amount"));
	}

	@Test
	public void testBranchesReferencesAndConditions() throws Exception {
		IDatastore ds = datastore();
		ITransactionManager tm = ds.getTransactionManager();
		tm.startTransaction();
		tm.add("Desks", "A", "Paris");
		tm.add("Trades", 1, "A", 10.0);
		tm.add("Trades", 2, "Z", 20.0);
		tm.commitTransaction();
		tm.startTransactionOnBranch("what-if");
		tm.add("Trades", 3, "A", 30.0);
		tm.commitTransaction();
		assertEquals(Arrays.asList("1=Paris", "2=null"), column(ds.getHead(), "deskRef/city"));
		assertEquals(Arrays.asList("1=Paris", "2=null", "3=Paris"), column(ds.getHead("what-if"), "deskRef/city"));
		assertTrue(ds.getHead("what-if").getEpochId() > ds.getHead().getEpochId());

		ICursor c = ds.getHead("what-if").getQueryManager().forStore("Trades")
				.withCondition(BaseConditions.And(BaseConditions.Equal("deskRef/city", "Paris"), BaseConditions.Greater("amount", 15.0)))
				.selecting(Arrays.asList("id")).run();
		assertTrue(c.next());
		assertEquals(3, c.getRecord().read(0));
		assertTrue(!c.next());

		ds.getEpochManager().releaseBranch("what-if");
		assertEquals(Collections.singleton(IEpoch.MASTER_BRANCH_NAME), ds.getBranches());
		assertThrows(UnknownBranchException.class, () -> ds.getHead("what-if"));
	}

	@Test
	public void testKeepLastEpochPolicy() throws Exception {
		IDatastore ds = new DatastoreBuilder().setEpochManagementPolicy(new KeepLastEpochPolicy()).setSchemaDescription(description()).build();
		ds.getTransactionManager().startTransaction();
		ds.getTransactionManager().add("Trades", 1, "A", 1.0);
		ds.getTransactionManager().commitTransaction();
		assertEquals(1L, ds.getVersion(IEpoch.MASTER_BRANCH_NAME, 5L).getEpochId());
		assertThrows(AbandonedEpochException.class, () -> ds.getVersion(IEpoch.MASTER_BRANCH_NAME, 0L));
	}

	@Test
	public void testSelectionListener() throws Exception {
		IDatastore ds = datastore();
		List<String> events = new ArrayList<>();
		ds.register(() -> Arrays.asList(new Selection("Trades", "id", "amount", "deskRef/city")), null)
				.addListener(new ISelectionListener() {
					public void transactionStarted(IDatastoreVersion version, ITransactionInformation information) {}
					public void recordsAdded(int p, IRecordBlock<IRecordReader> records) { records.forEach(r -> events.add("+" + r)); }
					public void recordsDeleted(int p, IRecordBlock<IRecordReader> records) { records.forEach(r -> events.add("-" + r)); }
					public void recordsUpdated(int p, IRecordBlock<IRecordReader> o, IRecordBlock<IRecordReader> n) { events.add(o.get(0) + ">" + n.get(0)); }
					public void partitionDropped(int p, List<int[]> v, IRecordBlock<IRecordReader> records) {}
					public void transactionCommitted(IDatastoreVersion version) { events.add("commit " + version.getEpochId()); }
					public void transactionRolledBack() {}
				}, 0, BaseConditions.Greater("amount", 5.0), IEpoch.MASTER_BRANCH_NAME);
		ITransactionManager tm = ds.getTransactionManager();
		tm.startTransaction();
		tm.add("Trades", 1, "A", 10.0);
		tm.add("Trades", 2, "A", 1.0);
		tm.commitTransaction();
		tm.startTransaction();
		tm.add("Desks", "A", "Paris"); // changes the records that refer to it
		tm.commitTransaction();
		tm.startTransaction();
		tm.add("Trades", 2, "A", 8.0); // enters the condition
		tm.remove("Trades", 1);
		tm.commitTransaction();
		assertEquals(Arrays.asList("+[1, 10.0, null]", "commit 1", "[1, 10.0, null]>[1, 10.0, Paris]", "commit 2",
				"-[1, 10.0, Paris]", "+[2, 8.0, Paris]", "commit 3"), events);
	}

	@Test
	void drillthroughOnAFilteredLocationReadsTheDictionarizedLevelFields() throws Exception {
		IActivePivotManager m = CubeTestSupport.manager();
		CubeTestSupport.add(m, null, new Object[] { 1L, "D1", "B1", "EUR", 10.0 }, new Object[] { 2L, "D1", "B2", "USD", 5.0 },
				new Object[] { 3L, "D2", "B3", "EUR", 2.5 });
		// Columns Amount, Book, Currency, Desk, TradeId: the filter keeps the rows of desk D1 only
		assertEquals(List.of("D1/B1/EUR/10.0", "D1/B2/USD/5.0"), CubeTestSupport.run(CubeTestSupport.head(m),
				new DrillthroughQuery(Collections.singletonList(new Location("AllMember\\D1|AllMember|AllMember")), 0, 10, (String) null, false))
				.stream().map(r -> r.getContent()[3] + "/" + r.getContent()[1] + "/" + r.getContent()[2] + "/" + r.getContent()[0])
				.sorted().collect(Collectors.toList()));
	}

}
