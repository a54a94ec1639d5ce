package com.syvirel.biz.pivot.impl;

import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.fwk.util.MessageUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Rebuild {@link IActivePivotSchema}s for the given ActivePivot manager.
 * 
 * <p>
 * Subclasses schedule the periodic rebuild, for instance on the shared single-threaded executor.
 *
 * @param <T> The actual type for the builder's "with" methods
 */
public abstract class AActivePivotSchemaRebuilder<T> {
	/** logger */
	private static final transient Logger logger = MessagesCore.getLogger(AActivePivotSchemaRebuilder.class);

	/** Id generator for naming threads from the pool */
	protected static final AtomicInteger threadId = new AtomicInteger(0);
	/** The shared executor used to perform the rebuilds */
	protected static final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			// Names are the simple class name plus a counter, for example
			// "AActivePivotSchemaRebuilder0". The counter grows if the pool ever has to create a
			// replacement thread.
			final Thread t = new Thread(r, AActivePivotSchemaRebuilder.class.getSimpleName() + threadId.getAndIncrement());
			t.setDaemon(true); // Daemon threads do not prevent the JVM from exiting
			return t;
		}
	});

	/** The schemas to be rebuilt */
	protected Set<IActivePivotSchema> schemas;
	/** The active pivot manager */
	protected IActivePivotManager manager;

	/** Periodic task */
	protected ScheduledFuture<?> periodicTask = null;
	/** Last rebuild exception */
	protected AtomicReference<Throwable> lastRebuildException = new AtomicReference<Throwable>();

	/**
	 * Set the active pivot manager of the schemas which must be rebuilt.
	 * 
	 * @param manager the active pivot manager
	 * @return this object
	 */
	@SuppressWarnings("unchecked")
	public T setManager(IActivePivotManager manager) {
		this.manager = manager;
		return (T) this;
	}

	/**
	 * Set the names of the schemas which must be rebuilt.
	 * 
	 * @param schemaNames the collection of schema names which must be rebuilt; null or empty leaves the selection unchanged
	 * 
	 * @return this object
	 * 
	 * @see #setSchemaName(String)
	 */
	@SuppressWarnings("unchecked")
	public T setSchemaNames(Collection<String> schemaNames) {
		// Names are resolved against the manager immediately, so setManager must be called before
		// this method.
		if (this.manager == null) {
			throw new NullPointerException("The manager is not set");
		}

		// A null or empty collection keeps the previous selection. A non-empty one replaces it
		// entirely rather than adding to it.
		if (schemaNames != null && !schemaNames.isEmpty()) {
			this.schemas = new HashSet<IActivePivotSchema>(schemaNames.size());
			for (String schemaName : schemaNames) {
				final IActivePivotSchema schema = (IActivePivotSchema) this.manager.getSchemas().get(schemaName);
				if (schema == null) {
					// Resolution stops at the first unknown name.
					throw new IllegalArgumentException("Unknown schema [" + schemaName + "]");
				}

				this.schemas.add(schema);
			}
		}

		return (T) this;
	}

	/**
	 * Set the name of the schema which must be rebuilt.
	 * 
	 * @param schemaName the name of the schema which must be rebuilt
	 * 
	 * @return this object
	 * 
	 * @see #setSchemaNames(Collection)
	 */
	public T setSchemaName(String schemaName) {
		return setSchemaNames(Collections.singleton(schemaName));
	}

	/**
	 * Rebuild the selected schemas, recording the last exception.
	 */
	protected void rebuild() {
		// With no schemas selected, a scheduled rebuild does nothing.
		if (this.schemas != null && !this.schemas.isEmpty()) {
			this.lastRebuildException.set(null);
			final AtomicReference<Throwable> exceptionRef = new AtomicReference<Throwable>();
			for (IActivePivotSchema schema : this.schemas) {
				// Each call resets a local reference; failures are copied to the shared one, so a
				// later success does not hide an earlier failure.
				AActivePivotSchemaRebuilder.rebuild(schema, exceptionRef);
				if (exceptionRef.get() != null) {
					this.lastRebuildException.set(exceptionRef.get());
				}
			}
		}
	}

	/**
	 * Creates and schedules the periodic rebuild task.
	 * 
	 * @return the {@link ScheduledFuture}
	 */
	protected abstract ScheduledFuture<?> createAndSchedulePeriodicTask();

	/**
	 * Start the periodic rebuild.
	 */
	public synchronized void start() {
		// Synchronized with stop so periodicTask is not read while it is being replaced.
		this.periodicTask = createAndSchedulePeriodicTask();
	}

	/**
	 * Stop the periodic rebuild.
	 */
	public synchronized void stop() {
		if (this.periodicTask != null) {
			// cancel(false) lets a rebuild already running finish; only later runs are prevented.
			this.periodicTask.cancel(false);
		}
	}

	/**
	 * 
	 * @return the last exception that has been thrown during last {@link #rebuild()}
	 */
	public Throwable getLastRebuildException() {
		return this.lastRebuildException.get();
	}

	/**
	 * Rebuild the given schema.
	 * 
	 * @param schema the schema to rebuild
	 * 
	 * @throws Throwable the exception thrown by the rebuild, if any
	 */
	public static void rebuild(IActivePivotSchema schema) throws Throwable {
		// Turns the failure recorded by the two-argument overload back into a thrown one for
		// direct callers.
		final AtomicReference<Throwable> exceptionRef = new AtomicReference<Throwable>();
		AActivePivotSchemaRebuilder.rebuild(schema, exceptionRef);
		if (exceptionRef.get() != null) {
			throw exceptionRef.get();
		}
	}

	/**
	 * Rebuild the given schema.
	 * 
	 * @param schema            the schema to rebuild
	 * @param exceptionRef the reference to set the exception that could be
	 *                          thrown
	 */
	public static void rebuild(IActivePivotSchema schema, AtomicReference<Throwable> exceptionRef) {
		// Cleared before each attempt so a failure from a previous run is not reported after a
		// success.
		exceptionRef.set(null);
		try {
			logger.log(Level.INFO, "Rebuilding schema [" + schema.getId() + "]");
			schema.rebuild();
			logger.log(Level.INFO, "Schema [" + schema.getId() + "] has been successfully rebuilt");
		} catch (Throwable t) {
			logger.log(MessageUtil.logRecord(Level.WARNING, t, "activepivot-core", "UNEXPECTED_EXC"));
			exceptionRef.set(t);
		}
	}
}
