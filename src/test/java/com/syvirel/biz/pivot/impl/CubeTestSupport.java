package com.syvirel.biz.pivot.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.selection.IShadowAwareCompositeSelectionListener;
import com.selsaren.store.transaction.ITransactionInformation;
import com.selsaren.store.transaction.ITransactionManager;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.IActivePivotSchemaSelectionRegistrar;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.syvirel.biz.pivot.transaction.impl.ActivePivotSchemaTransaction;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.serialization.impl.JaxbSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Builds the shipped manager and feeds and queries its cube "Trading" behind the licence check:
 * the start stays refused, the tests call directly what the started schema and a version's
 * {@code execute} would call.
 */
public final class CubeTestSupport {

	/** The fields of the store Trades, in order */
	public static final String[] FIELDS = { "TradeId", "Desk", "Book", "Currency", "Amount" };

	private CubeTestSupport() {
	}

	/** Reads the shipped manager.xml through the project's JAXB configuration. */
	public static IActivePivotManagerDescription description() throws Exception {
		return (IActivePivotManagerDescription) new JaxbSerializer().deserialize(CubeTestSupport.class.getResource("/manager.xml"));
	}

	/** Builds the manager of the shipped manager.xml, inits it and tries its start: returns {manager, refusal (null if none)}. */
	public static Object[] build() throws Exception {
		return build(description());
	}

	/** Builds the manager of a description, inits it and tries its start: returns {manager, refusal (null if none)}. */
	public static Object[] build(IActivePivotManagerDescription description) throws Exception {
		final IActivePivotManager manager = new ActivePivotManagerBuilder(description).build();
		manager.init(new Properties());
		AgentException refusal = null;
		try {
			manager.start();
		} catch (AgentException e) {
			refusal = e;
		}
		return new Object[] { manager, refusal };
	}

	/** Builds, inits and starts (refused) the shipped manager, and feeds its schema's datastore commits to its cubes. */
	public static IActivePivotManager manager() throws Exception {
		return manager(description());
	}

	/** Builds, inits and starts (refused) the manager of a description, and feeds its schema's datastore commits to its cubes. */
	public static IActivePivotManager manager(IActivePivotManagerDescription description) throws Exception {
		final IActivePivotManager manager = (IActivePivotManager) build(description)[0];
		connect((ActivePivotSchema) manager.getSchemas().get("TradingSchema"));
		return manager;
	}

	/** Registers on the schema's datastore selection a listener that hands each commit to the cubes, as the started schema does. */
	public static void connect(ActivePivotSchema schema) {
		final Feeder feeder = new Feeder(schema);
		schema.continuousSelection = Registry.create(IActivePivotSchemaSelectionRegistrar.class).registerSelection(schema.getDatastoreSession(), schema);
		schema.continuousSelection.addListener(feeder, null, null);
	}

	/** The datastore of the manager's schema. */
	public static IDatastore datastore(IActivePivotManager manager) {
		return (IDatastore) schema(manager).getDatastoreSession().getDatastore();
	}

	/** The schema "TradingSchema". */
	public static IActivePivotSchema schema(IActivePivotManager manager) {
		return manager.getSchemas().get("TradingSchema");
	}

	/** The cube "Trading". */
	public static MultiVersionActivePivot cube(IActivePivotManager manager) {
		return (MultiVersionActivePivot) schema(manager).retrieveActivePivot("Trading");
	}

	/** The infos of the cube's commits from now on, in order. */
	public static List<IActivePivotTransactionInfo> commits(MultiVersionActivePivot cube) {
		final List<IActivePivotTransactionInfo> commits = new ArrayList<>();
		cube.getListeners().add(new ITransactionListener<IActivePivotTransactionInfo>() {
			public void transactionStarted(String manager, long id) {
			}

			public void transactionCommitted(String manager, long id, IActivePivotTransactionInfo info) {
				commits.add(info);
			}

			public void transactionRolledBack(String manager, long id) {
			}
		});
		return commits;
	}

	/** Adds rows {TradeId, Desk, Book, Currency, Amount} to Trades in one datastore transaction on a branch (null: master). */
	public static void add(IActivePivotManager manager, String branch, Object[]... rows) throws Exception {
		final ITransactionManager tm = datastore(manager).getTransactionManager();
		if (branch == null) {
			tm.startTransaction("Trades");
		} else {
			tm.startTransactionOnBranch(branch, "Trades");
		}
		for (Object[] row : rows) {
			tm.add("Trades", row);
		}
		tm.commitTransaction();
	}

	/** Removes rows (their key: all their fields) from Trades in one master transaction. */
	public static void remove(IActivePivotManager manager, Object[]... rows) throws Exception {
		final ITransactionManager tm = datastore(manager).getTransactionManager();
		tm.startTransaction("Trades");
		for (Object[] row : rows) {
			tm.remove("Trades", row);
		}
		tm.commitTransaction();
	}

	/** The head version of the master branch of the cube "Trading". */
	public static ActivePivotVersion head(IActivePivotManager manager) {
		return cube(manager).getHead();
	}

	/** Runs a query on a version through the attached query its {@code execute} would run (with its query cache), behind the licence check. */
	public static <T> T run(ActivePivotVersion version, IQuery<T> query) throws Exception {
		final IActivePivotContext context = version.getContext();
		final IQueryCache previous = context.get(IQueryCache.class);
		context.set(IQueryCache.class, Registry.create(IQueryCache.class,
				new Object[] { version.getEpochId(), version.retrieveMatchingDatastore(), version.session.mvPivot.generateQueryId() }));
		try {
			return version.attachQuery(query).executeAsync(null).get(20, java.util.concurrent.TimeUnit.SECONDS);
		} finally {
			context.set(IQueryCache.class, previous);
		}
	}

	/**
	 * Runs a query as a version's {@code execute} does past the licence check: a top level task,
	 * with its query cache, under the time limit of the version's context.
	 */
	public static <T> T execute(ActivePivotVersion version, IQuery<T> query) throws Exception {
		final IActivePivotContext context = version.getContext();
		final IQueryCache previous = context.get(IQueryCache.class);
		final long id = version.session.mvPivot.generateQueryId();
		context.set(IQueryCache.class, Registry.create(IQueryCache.class, new Object[] { version.getEpochId(), version.retrieveMatchingDatastore(), id }));
		final ActivePivotVersion.QueryExecutionTask<T> task;
		try {
			task = version.new QueryExecutionTask<>(query, null, id);
		} finally {
			context.set(IQueryCache.class, previous);
		}
		QFSPools.commonPool().submit(task);
		return task.getWithQueriesTimeLimit();
	}

	/**
	 * Hands the records of each datastore commit to the cubes through an
	 * {@link ActivePivotSchemaTransaction}, what the started schema's transaction manager does.
	 */
	static class Feeder implements IShadowAwareCompositeSelectionListener {

		final ActivePivotSchema schema;

		long ids;

		ActivePivotSchemaTransaction transaction;

		Feeder(ActivePivotSchema schema) {
			this.schema = schema;
		}

		@Override
		public void transactionStarted(IDatastoreVersion version, ITransactionInformation information) {
			transaction = new ActivePivotSchemaTransaction(schema, ids++, false, null, schema.getActivePivotContainers());
			transaction.setPreviousDatastoreVersion(version);
		}

		@Override
		public void recordsAdded(int sourceId, int partitionId, IRecordBlock<IRecordReader> records) {
			transaction.updateAll(sourceId, partitionId, records, Records.EMPTY_RECORD_BLOCK);
		}

		@Override
		public void recordsDeleted(int sourceId, int partitionId, IRecordBlock<IRecordReader> records) {
			transaction.updateAll(sourceId, partitionId, Records.EMPTY_RECORD_BLOCK, records);
		}

		@Override
		public void recordsUpdated(int sourceId, int partitionId, IRecordBlock<IRecordReader> oldValues, IRecordBlock<IRecordReader> newValues) {
			transaction.updateAll(sourceId, partitionId, newValues, oldValues);
		}

		@Override
		public void partitionDropped(int sourceId, int partitionId, List<int[]> valuesByField, IRecordBlock<IRecordReader> records) {
			transaction.dropPartition(sourceId, partitionId, records, valuesByField);
		}

		@Override
		public void transactionCommitted(IDatastoreVersion version) {
			try {
				final IEpoch epoch = version.getEpoch();
				transaction.commit(epoch);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void transactionRolledBack() {
			try {
				transaction.rollback();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean isShadowAware() {
			return false;
		}
	}
}
