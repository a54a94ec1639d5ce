/*
 * Holds a fixed set of schemas, catalogs and a datastore, and drives their lifecycle as one agent.
 * The constructor builds a single pivot index from every schema. Init hands the properties to each
 * schema. Start starts the schemas and then launches a background thread that polls the pivots for
 * expired queries. Stop interrupts that thread, stops the schemas and the registered formatter
 * factories. Descriptions are rebuilt from live state on each call.
 */
package com.syvirel.biz.pivot.impl;

import com.selsaren.logging.MessagesCore;
import com.selsaren.store.IReadableDatastore;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatterFactory;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.ICatalogDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.impl.CatalogDescription;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.impl.AAtomicAgent;
import com.syvirel.fwk.util.MessageUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic implementation of an {@link IActivePivotManager}.
 * 
 */
public class ActivePivotManager extends AAtomicAgent implements IActivePivotManager {

	private static final long serialVersionUID = 5197191884537808455L;

	private static final transient Logger LOGGER = MessagesCore.getLogger(ActivePivotManager.class);

	/** Name of this manager */
	protected final String name;

	/** Schemas, indexed by id */
	protected final Map<String, IActivePivotSchema> schemas;

	/** Catalogs, indexed by id */
	protected final Map<String, ICatalog> catalogs;

	/** Pivots, indexed by id */
	protected final Map<String, IMultiVersionActivePivot> activePivots;

	/** Datastore */
	protected final IReadableDatastore datastore;

	/** Thread checking expired queries */
	protected Thread expiredQueriesThread;

	/**
	 * The maps are stored as given, not copied, so the unmodifiable views returned by the getters
	 * show any later change the caller makes to them.
	 */
	public ActivePivotManager(String name, Map<String, IActivePivotSchema> schemas, Map<String, ICatalog> catalogs, IReadableDatastore datastore) {
		super();
		this.name = name;
		this.catalogs = catalogs;
		this.schemas = schemas;
		this.datastore = datastore;

		// Retrieve index of all pivots
		Map<String, IMultiVersionActivePivot> activepivots = new LinkedHashMap<String, IMultiVersionActivePivot>();
		// Pivots are indexed in the iteration order of the schema map, which the insertion-ordered
		// map keeps.
		for (IActivePivotSchema schema : schemas.values()) {
			for (String pivotId : schema.getPivotIds()) {
				// Check duplicates
				if (null != activepivots.put(pivotId, schema.retrieveActivePivot(pivotId))) {
					LOGGER.log(Level.WARNING, "EXC_MANAGER_DUPLICATED_PIVOT", pivotId);
				}
			}
		}
		// The index is built once here and no method in this class refreshes it.
		this.activePivots = activepivots;
	}

	@Override
	public String getActivePivotVersion() {
		return "5.5.10";
	}

	@Override
	public Map<String, ICatalog> getCatalogs() {
		return Collections.unmodifiableMap(this.catalogs);
	}

	@Override
	public Map<String, IActivePivotSchema> getSchemas() {
		return Collections.unmodifiableMap(this.schemas);
	}

	@Override
	public Map<String, IMultiVersionActivePivot> getActivePivots() {
		return Collections.unmodifiableMap(this.activePivots);
	}

	@Override
	public IReadableDatastore getDatastore() {
		return datastore;
	}

	@Override
	public String getType() {
		return "ActivePivotManager";
	}

	@Override
	public void doInit(State previousState, Properties props) throws AgentException {

		// A null argument becomes empty Properties, so each schema's init never receives null.
		this.properties = props == null ? new Properties() : props;
		// Init schemas
		for (IActivePivotSchema schema : this.schemas.values()) {
			schema.init(this.properties);
		}

		LOGGER.log(Level.INFO, "INFO_INITIALIZED", name);
	}

	@Override
	protected void doStart(State previousState) throws AgentException {

		// The two lists are parallel: entry i of each refers to the same failed schema.
		List<String> failedSchemas = new ArrayList<String>();
		List<AgentException> schemaExceptions = new ArrayList<AgentException>();

		// Start schemas
		for (IActivePivotSchema schema : this.schemas.values()) {
			// Each schema's start is attempted even after an earlier one fails, so one failure
			// does not leave the rest unstarted.
			try {
				schema.start();
			} catch (AgentException e) {
				failedSchemas.add(schema.getId());
				schemaExceptions.add(e);
			}
		}

		// Every failure is logged, then the first exception is thrown; in that case the expired
		// queries thread is never created.
		if (!failedSchemas.isEmpty()) {
			// Report failed schemas
			for (int i = 0; i < failedSchemas.size(); i++) {
				String schemaId = failedSchemas.get(i);
				AgentException ae = schemaExceptions.get(i);

				String msg = MessageUtil.formMessage("activepivot-core", "EXC_MANAGER_SCHEMA_AGENT", new Object[]{schemaId});
				LOGGER.log(Level.SEVERE, msg, ae);
			}

			// Throw first failed schema exception (we have logged them all anyway)
			throw schemaExceptions.get(0);
		}

		// Start expired queries checker
		expiredQueriesThread = new Thread(new CheckExpiredQueriesTask(this));
		// As a daemon, the checker does not keep the JVM alive on its own.
		expiredQueriesThread.setDaemon(true);
		// For a manager named "main" this gives "qfs-main-expired-queries-checker".
		expiredQueriesThread.setName("qfs-" + this.name + "-expired-queries-checker");
		expiredQueriesThread.start();

		// getDescription builds a whole new description here only to read its name.
		LOGGER.log(Level.INFO, "INFO_STARTED", getDescription().getName());
	}

	@Override
	protected void doPause(State previousState) throws AgentException {

		// Pause and resume throw an unchecked exception rather than an AgentException.
		throw new UnsupportedOperationException("ActivePivot manager does not support pause/resume operations.");
	}

	@Override
	public void doResume(State previousState) throws AgentException {
		throw new UnsupportedOperationException("ActivePivot manager does not support pause/resume operations.");
	}

	@Override
	protected void doStop(State previousState) throws AgentException {

		// Force expired queries checker termination
		if (expiredQueriesThread != null) {
			// An interrupt during the task's sleep makes it log a warning and return. If the
			// thread is not sleeping, the flag stays set and its next sleep throws at once.
			expiredQueriesThread.interrupt();
		}

		List<String> failedSchemas = new ArrayList<String>();
		List<AgentException> schemaExceptions = new ArrayList<AgentException>();

		// Stop schemas
		for (IActivePivotSchema schema : this.schemas.values()) {
			try {
				// As in doStart, every schema is asked to stop regardless of earlier failures.
				schema.stop();
			} catch (AgentException e) {
				failedSchemas.add(schema.getId());
				schemaExceptions.add(e);
			}
		}

		// Stop the formatter factories
		for (ICubeFormatterFactory formatterFactory : Registry.getPlugin(ICubeFormatterFactory.class).values()) {
			// All formatter factories registered in the plugin registry are stopped before schema
			// failures are reported, so they stop even when a schema failed.
			formatterFactory.stop();
		}

		// Report failed schemas
		if (!failedSchemas.isEmpty()) {
			for (int i = 0; i < failedSchemas.size(); i++) {
				String schemaId = failedSchemas.get(i);
				AgentException ae = schemaExceptions.get(i);

				String msg = MessageUtil.formMessage("activepivot-core", "EXC_MANAGER_STOP_SCHEMA", new Object[]{schemaId});
				LOGGER.log(Level.SEVERE, msg, ae);
			}

			// Throw first failed schema exception (we have logged them all anyway)
			throw schemaExceptions.get(0);
		}

		LOGGER.log(Level.INFO, "INFO_STOPPED", getDescription().getName());
	}

	@Override
	public IActivePivotManagerDescription getDescription() {

		// The description is not cached; each call reflects the current schemas and catalogs.
		ActivePivotManagerDescription desc = new ActivePivotManagerDescription();

		// Add name
		desc.setName(this.name);

		// Add schemas
		List<IActivePivotSchemaInstanceDescription> schemas = new ArrayList<IActivePivotSchemaInstanceDescription>();
		for (IActivePivotSchema schema : this.schemas.values()) {
			IActivePivotSchemaDescription asd = schema.getDescription();
			IActivePivotSchemaInstanceDescription sid = new ActivePivotSchemaInstanceDescription(schema.getId(), asd);
			schemas.add(sid);
		}
		desc.setSchemas(schemas);

		// Add catalogs
		List<ICatalogDescription> catalogs = new ArrayList<ICatalogDescription>();
		for (ICatalog catalog : this.catalogs.values()) {
			List<String> activePivotIds = new ArrayList<String>();
			// The ids are copied into a new list, so the description does not share the catalog's
			// collection.
			activePivotIds.addAll(catalog.getActivePivots());
			ICatalogDescription cd = new CatalogDescription(catalog.getId(), activePivotIds);
			catalogs.add(cd);
		}
		desc.setCatalogs(catalogs);

		return desc;
	}

	/**
	 * The manager is held only through a weak reference, so this thread alone does not keep it
	 * reachable; the loop ends once it is collected.
	 */
	protected static class CheckExpiredQueriesTask implements Runnable {

		/** Name of the expired queries polling property */
		public static String EXPIRED_QUERIES_POLLING_PROPERTY = "qfs.activepivot.expiredqueries.polling";

		/** Default expired queries polling period in seconds */
		public static long DEFAULT_EXPIRED_QUERIES_POLLING_PERIOD = 300; // 5 minutes

		/**
		 * Read once at class initialization, in seconds; a value that is not a number makes
		 * Long.valueOf throw and class initialization fail.
		 */
		protected static long EXPIRED_QUERIES_POLLING_PERIOD =
				Long.valueOf(System.getProperty(EXPIRED_QUERIES_POLLING_PROPERTY,
				                                String.valueOf(DEFAULT_EXPIRED_QUERIES_POLLING_PERIOD)));

		protected final WeakReference<ActivePivotManager> managerRef;

		public CheckExpiredQueriesTask(ActivePivotManager manager) {
			managerRef = new WeakReference<ActivePivotManager>(manager);
		}

		@Override
		public void run() {
			// With the default of 300 seconds this is 300000 ms.
			long pollingPeriodMs = TimeUnit.SECONDS.toMillis(EXPIRED_QUERIES_POLLING_PERIOD);
			ActivePivotManager manager;

			// The loop continues while the manager is still reachable and its status is STARTED or
			// TRANSIENT.
			while ((manager = managerRef.get()) != null && (manager.getStatus() == State.STARTED || manager.getStatus() == State.TRANSIENT)) {
				long current = System.currentTimeMillis();
				// A one-element array lets the lambda update the earliest next run time, since the
				// lambda can only capture effectively final locals.
				long[] nextRunTime = new long[]{current + pollingPeriodMs};
				manager.activePivots.forEach((name, pivot) -> {
					if (pivot.getStatus() == State.STARTED && pivot instanceof MultiVersionActivePivot) {
						// Each started pivot checks its own expired tasks and returns when it next
						// needs a check; the minimum is kept. With current 1000, period 300000 and
						// one pivot returning 5000, the thread sleeps 4000 ms.
						long nextRun = ((MultiVersionActivePivot) pivot).checkExpiredQueryExecutionTasks();
						if (nextRun < nextRunTime[0]) {
							nextRunTime[0] = nextRun;
						}
					}
				});
				// If a pivot's next run is at or before now, the loop repeats at once without
				// sleeping.
				if (current < nextRunTime[0]) {
					try {
						// Dropping the strong reference before sleeping lets the manager be
						// collected meanwhile; managerRef.get() then returns null and the loop
						// ends.
						manager = null; // scope the strong reference on the manager
						Thread.sleep(nextRunTime[0] - current);
					} catch (InterruptedException ex) {
						LOGGER.log(Level.WARNING, "Interrupted CheckExpiredQueriesTask thread", ex);
						return;
					}
				}
			}
		}
	}

}
