/*
 * Wraps a replaceable IActivePivotManager and forwards every interface call to the current
 * instance. recreate builds a fresh datastore from a clone of the stored datastore builder, hands
 * it to the manager builder and builds a new manager. reset stops the current manager, keeps its
 * properties, recreates, then initializes and starts the replacement. stop releases the manager
 * and both builders, after which the forwarding methods have no manager to call.
 */
package com.syvirel.biz.pivot.impl;

import com.selsaren.store.IReadableDatastore;
import com.selsaren.store.build.IDatastoreBuilder;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Map;
import java.util.Properties;

public class ResetableActivePivotManager implements IActivePivotManager {

	private static final long serialVersionUID = 1L;

	protected ActivePivotManagerBuilder managerBuilder;

	protected IDatastoreBuilder.IBuildableReadableDatastore datastoreBuilder;

	protected IActivePivotManager current;

	/**
	 * Create a new {@link ResetableActivePivotManager} instance.
	 *
	 * @param managerBuilder
	 *            the AP manager builder.
	 * @param datastoreBuilder
	 *            the builder of datastore
	 */
	public ResetableActivePivotManager(
			ActivePivotManagerBuilder managerBuilder,
			IDatastoreBuilder.IBuildableReadableDatastore datastoreBuilder) {
		this.managerBuilder = managerBuilder;
		this.datastoreBuilder = datastoreBuilder;
		recreate();
	}

	/**
	 * Builds a new manager on a fresh clone of the datastore builder.
	 */
	public void recreate() {
		try {
			// Cloning before building keeps the stored builder unbuilt, so each later recreate can
			// build from it again.
			IReadableDatastore datastore = ((IDatastoreBuilder.IBuildableReadableDatastore) this.datastoreBuilder.clone())
					.build();

			this.managerBuilder.setDatastore(datastore);

			current = this.managerBuilder.build();
		} catch (QuartetRuntimeException e) {
			// Only this error message is handled: histories are cleared on the old manager's
			// datastore and on the builder's datastore, then the build is retried; any other
			// exception is rethrown.
			if (e.getMessage().contains("A history already exists")) {
				if (current != null && current.getDatastore() != null) {
					current.getDatastore().getEpochManager().getHistories().clear();
				}
				if (this.managerBuilder.datastore != null) {
					this.managerBuilder.datastore.getEpochManager().getHistories().clear();
				}

				recreate();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Discards all datastore changes, rebuilds and restarts AP + datastore.
	 *
	 * @throws AgentException
	 *             if an {@code IAgent} lifecycle method has encountered a problem.
	 */
	public void reset() throws AgentException {

		this.current.stop();

		// Read before recreate replaces current, so the new manager is initialized with the old
		// one's properties.
		Properties initProperties = this.current.getProperties();

		recreate();

		current.init(initProperties);
		current.start();
	}

	@Override
	public void stop() throws AgentException {
		// A manager already in the STOPPED state is not stopped twice, and a null manager is
		// skipped.
		if (this.current != null && this.current.getStatus() != IAgent.State.STOPPED) {
			this.current.stop();
		}
		this.current = null;
		this.managerBuilder = null;
		this.datastoreBuilder = null;

		// Repeatedly request a garbage collection to release the dropped references.
		for(int i = 0; i < 10; i++) {
			System.gc();
		}
	}

	@Override
	public String getType() {
		return current.getType();
	}

	@Override
	public String getActivePivotVersion() {
		return current.getActivePivotVersion();
	}

	@Override
	public Map<String, IActivePivotSchema> getSchemas() {
		return current.getSchemas();
	}

	@Override
	public Map<String, ICatalog> getCatalogs() {
		return current.getCatalogs();
	}

	@Override
	public Map<String, IMultiVersionActivePivot> getActivePivots() {
		return current.getActivePivots();
	}

	@Override
	public IReadableDatastore getDatastore() {
		return current.getDatastore();
	}

	@Override
	public IActivePivotManagerDescription getDescription() {
		return current.getDescription();
	}

	@Override
	public void init(Properties props) throws AgentException {
		current.init(props);

	}

	@Override
	public Properties getProperties() {
		return current.getProperties();
	}

	@Override
	public IAgent.State getStatus() {
		return current.getStatus();
	}

	@Override
	public void start() throws AgentException {
		current.start();
	}

	@Override
	public void pause() throws AgentException {
		current.pause();
	}

	@Override
	public void resume() throws AgentException {
		current.resume();
	}

}
