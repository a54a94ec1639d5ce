/*
 * Collects transaction statistics for a schema by listening to its transaction manager. Start,
 * commit and rollback events feed an event counter, and each commit also feeds projection,
 * transaction and throughput monitors. The instance is attached as a listener only while the event
 * or transaction monitor is enabled, and this is re-checked after every enable or disable call.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.transaction.IActivePivotSchemaTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.syvirel.fwk.monitoring.impl.AbstractStatistics;
import com.syvirel.fwk.monitoring.impl.CounterMonitor;
import com.syvirel.fwk.monitoring.impl.QuantityMonitor;
import com.syvirel.fwk.monitoring.impl.ThroughputMonitor;

/**
 * Statistics about the transactions of an {@link IActivePivotSchema}.
 */
public class ActivePivotSchemaStatistics extends AbstractStatistics implements ITransactionListener<IActivePivotSchemaTransactionInfo> {

	final IActivePivotSchema schema;
	
	final QuantityMonitor projectionMonitor = new QuantityMonitor("Projection Monitor");
	final QuantityMonitor transactionMonitor = new QuantityMonitor("Transaction Monitor");
	final CounterMonitor transactionEventMonitor = new CounterMonitor("Transaction Events", new String[] {"STARTED", "COMMITTED", "ROLLEDBACK"});
	final ThroughputMonitor throughputMonitor = new ThroughputMonitor("Throughput Monitor");
	
    /**
     * Construct the statistics of the given schema and register their monitored statistics.
     */
    public ActivePivotSchemaStatistics(IActivePivotSchema schema) {
    	
    	// transactionMonitor is registered under three keys, so its count, total and
    	// per-transaction average appear as separate statistics.
    	super("ActivePivot Schema Statistics");
    	this.schema = schema;
		registerMonitoredStatistic(projectionMonitor, "TOTAL", "Projections - total");
		registerMonitoredStatistic(transactionMonitor, "COUNT", "Transaction count");
		registerMonitoredStatistic(transactionMonitor, "TOTAL", "Processed projections - total");
		registerMonitoredStatistic(transactionMonitor, "AVG", "Processed projections - average per transaction");
		registerMonitoredStatistic(transactionEventMonitor, "MAP", "Transaction events");
		registerMonitoredStatistic(throughputMonitor, "THROUGHPUT", "Processed projections - throughput per second");

    }
    
	@Override
	public void enable(String monitorName) {

		super.enable(monitorName);
		// The parent call must come first so that isEnabled in manageTransactionListener already
		// sees the new state.
		manageTransactionListener();
	}

	@Override
	public void disable(String monitorName) {

		super.disable(monitorName);
		manageTransactionListener();
	}

	/**
	 * Add/remove transaction listeners according to enabled/disabled monitors.
	 */
	protected void manageTransactionListener() {

		// Only these two monitors attach the listener, yet projectionMonitor and throughputMonitor
		// are fed by the same callbacks, so enabling either of them alone records nothing. The
		// contains checks keep this instance from being added twice or removed when absent.
		if (isEnabled(transactionEventMonitor.getName()) || isEnabled(transactionMonitor.getName())) {
			if (!schema.getTransactionManager().getListeners().contains(this)) {
				schema.getTransactionManager().getListeners().add(this);
			}
		}
		else {
			if (schema.getTransactionManager().getListeners().contains(this)) {
				schema.getTransactionManager().getListeners().remove(this);
			}
		}
	}
	
	@Override
	public void transactionCommitted(String transactionManagerId, long version, IActivePivotSchemaTransactionInfo observation) {
		// Example: 10 contributions and 3 removals give added 7, the net change for
		// projectionMonitor, and processed 13 for the transaction and throughput monitors; added
		// goes negative when removals outnumber contributions.
		final long added = observation.getContributionCount() - observation.getRemovalCount();
		final long processed = observation.getContributionCount() + observation.getRemovalCount();
		projectionMonitor.record(added);
		transactionEventMonitor.increment("COMMITTED", 1L);
        transactionMonitor.record(processed);
        throughputMonitor.record(processed);
	}


	@Override
	public void transactionRolledBack(String transactionManagerId, long version) {
		// Rollbacks and starts carry no contribution counts, so only the event counter moves.
		transactionEventMonitor.increment("ROLLEDBACK", 1L);
	}

	@Override
	public void transactionStarted(String transactionManagerId, long version) {
		transactionEventMonitor.increment("STARTED", 1L);
	}
}
