package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.query.impl.ActivePivotSyncActionQuery;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.syvirel.fwk.monitoring.impl.AbstractMonitor;
import com.syvirel.fwk.monitoring.impl.AbstractStatistics;
import com.syvirel.fwk.monitoring.impl.CounterMonitor;
import com.syvirel.fwk.monitoring.impl.QuantityMonitor;
import com.syvirel.fwk.monitoring.impl.ThroughputMonitor;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.IQuery;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * 
 * Statistics on the ActivePivot module.
 * 
 * <br/>
 * The following statistics are available:
 * <ul>
 * <li>Transaction monitor</li>
 * <li>Continuous query monitor</li>
 * <li>Query monitor</li>
 * </ul>
 * 
 * 
 */
public class ActivePivotStatistics extends AbstractStatistics implements ITransactionListener<IActivePivotTransactionInfo> {
	
	/**
	 * Name under which this statistics group is registered; the statistic keys below are the names
	 * exposed for each value.
	 */
	protected static final String STATISTICS_NAME = "ActivePivot Statistics";
	
	protected static final String PROJECTIONS_MONITOR  = "Projection Monitor";
	protected static final String TRANSACTION_MONITOR  = "Transaction Monitor";
	protected static final String TRANSACTION_EVENT_MONITOR  = "Transaction Events";
	protected static final String THROUGHPUT_MONITOR = "Throughput Monitor";
	
	protected static final String SUBSCRIPTION_MONITOR = "Subscription Monitor";
	
	protected static final String QUERY_TYPE_MONITOR = "Query Type Monitor";
	protected static final String QUERY_TIMEOUT_MONITOR = "Query Timeout Monitor";
	protected static final String QUERY_TIME_MONITOR = "Query Time Monitor";
	
	protected static final String PROJECTIONS_TOTAL="Projections - total";
	protected static final String TRANSACTION_COUNT="Transaction count";
	protected static final String PROCESSED_PROJECTIONS_TOTAL="Processed projections - total";
	protected static final String PROCESSED_PROJECTIONS_AVG_PER_TRANSACTION="Processed projections - average per transaction";
	protected static final String PROCESSED_PROJECTIONS_THROUGHPUT_PER_SEC="Processed projections - throughput per second";
	protected static final String TRANSACTION_EVENTS="Transaction events";
	
	protected static final String AVG_TIME_QUERIES= "Average time of queries (ms)";
	protected static final String ACTIVE_QUERIES_COUNT="Queries - active count";
	protected static final String QUERIES_COUNT_BY_TYPE="Queries - count by type";
	protected static final String QUERIES_TIMEOUTS="Queries - timeouts";
	protected static final String QUERIES_TOTAL_COUNT="Queries - total count";
	protected static final String QUERIES_AVG_EXEC_TIME="Queries - average execution time (ms)";
	protected static final String QUERIES_LATEST_EXEC_TIME="Queries - latest execution time (ms)";
	protected static final String QUERIES_MIN_EXEC_TIME="Queries - shortest execution time (ms)";
	protected static final String QUERIES_MAX_EXEC_TIME="Queries - longest execution time (ms)";
	
	protected static final String CONTINUOUS_QUERIES_CURRENT_SUBSCRIBTIONS="Continuous queries - current subscriptions";
	
	/** Number and total duration of the queries, per query type */
	protected final ConcurrentHashMap<String,LongAdder[]> avgTimeQueries = new ConcurrentHashMap<>();
	
	/** Active Pivot*/
	protected final IMultiVersionActivePivot pivot;
	
	// Transaction monitor
	final QuantityMonitor projectionMonitor;
	// OperationMonitor
	final QuantityMonitor transactionMonitor;
	final CounterMonitor transactionEventMonitor;
	final ThroughputMonitor throughputMonitor;
	
	// Subscription
	final SubscriptionMonitor subscriptionMonitor;
	
	// query monitor
	final CounterMonitor queryTypeMonitor;
	final CounterMonitor queryTimeoutMonitor;
	final QuantityMonitor queryTimeMonitor;
	
	/**
	 * Constructor
	 * 
	 * @param pivot The ActivePivot
	 */
	public ActivePivotStatistics(IMultiVersionActivePivot pivot) {
		super(STATISTICS_NAME);
		this.pivot = pivot;
		// OperationMonitors
		projectionMonitor = new QuantityMonitor(PROJECTIONS_TOTAL);
		transactionMonitor = new QuantityMonitor(TRANSACTION_MONITOR);
		// These three event names are the keys that transactionStarted, transactionCommitted and
		// transactionRolledBack increment, so renaming one here means renaming it there too.
		transactionEventMonitor = new CounterMonitor(TRANSACTION_EVENT_MONITOR, "STARTED", "COMMITTED", "ROLLEDBACK");
		throughputMonitor = new ThroughputMonitor(THROUGHPUT_MONITOR);
		
		// Subscription monitor
		subscriptionMonitor = new SubscriptionMonitor(SUBSCRIPTION_MONITOR);
			
		// query monitor
		queryTypeMonitor = new CounterMonitor(QUERY_TYPE_MONITOR);
		queryTimeoutMonitor = new CounterMonitor(QUERY_TIMEOUT_MONITOR);
		queryTimeMonitor = new QuantityMonitor(QUERY_TIME_MONITOR);
		
		// Register the statistics backed by a monitor
		registerMonitoredStatistic(projectionMonitor, "TOTAL", PROJECTIONS_TOTAL);
		// Several statistics read different indicators ("COUNT", "TOTAL", "AVG") of the same
		// monitor, so a single record call updates all of them.
		registerMonitoredStatistic(transactionMonitor, "COUNT", TRANSACTION_COUNT);
		registerMonitoredStatistic(transactionMonitor, "TOTAL", PROCESSED_PROJECTIONS_TOTAL);
		registerMonitoredStatistic(transactionMonitor, "AVG", PROCESSED_PROJECTIONS_AVG_PER_TRANSACTION);
		registerMonitoredStatistic(transactionEventMonitor, "ARRAY", TRANSACTION_EVENTS);
		
		registerMonitoredStatistic(queryTypeMonitor, "ARRAY", QUERIES_COUNT_BY_TYPE);
		registerMonitoredStatistic(queryTimeoutMonitor, "ARRAY", QUERIES_TIMEOUTS);
		registerMonitoredStatistic(queryTimeMonitor, "COUNT", QUERIES_TOTAL_COUNT);
		registerMonitoredStatistic(queryTimeMonitor, "AVG", QUERIES_AVG_EXEC_TIME);
		registerMonitoredStatistic(queryTimeMonitor, "LATEST", QUERIES_LATEST_EXEC_TIME);
		registerMonitoredStatistic(queryTimeMonitor, "MIN", QUERIES_MIN_EXEC_TIME);
		registerMonitoredStatistic(queryTimeMonitor, "MAX", QUERIES_MAX_EXEC_TIME);
		registerMonitoredStatistic(throughputMonitor,"THROUGHPUT",PROCESSED_PROJECTIONS_THROUGHPUT_PER_SEC);
		registerMonitoredStatistic(subscriptionMonitor,"ARRAY",CONTINUOUS_QUERIES_CURRENT_SUBSCRIBTIONS);

		// Register the statistics computed in getValue
		registerStandaloneStatistic(AVG_TIME_QUERIES);
		registerStandaloneStatistic(ACTIVE_QUERIES_COUNT);

		

	}
	
	/**
	 * Enable statistic 
	 * 
	 * @param statisticKey statistic key 
	 * 
	 * @see com.syvirel.fwk.monitoring.impl.AbstractStatistics#enable(java.lang.String)
	 */
	@Override
	public void enable(String statisticKey) {
		super.enable(statisticKey);
		// The listener registration is re-checked after every enable or disable, so the pivot
		// notifies this object only while a transaction statistic is on.
		manageTransactionListener();
	}
	
	/**
	 * Disable statistic 
	 * 
	 * @param statisticKey statistic key 
	 * 
	 * @see com.syvirel.fwk.monitoring.impl.AbstractStatistics#disable(java.lang.String)
	 */
	@Override
	public void disable(String statisticKey) {
		super.disable(statisticKey);
		manageTransactionListener();
	}
	
	/**
	 * Manage ActivePivotStatistics as a transaction listener of the pivot
	 * based on the current enabled statistics
	 */
	protected void manageTransactionListener() {
		// Listen to transactions only while a transaction statistic is enabled
		if(isEnabled(transactionEventMonitor.getName())||isEnabled(transactionMonitor.getName())
				||isEnabled(projectionMonitor.getName())||isEnabled(throughputMonitor.getName())) {
			// The contains check keeps this object from being registered twice.
			if(!pivot.getListeners().contains(this)) {
				pivot.getListeners().add(this);
			}
		} else {
			if(pivot.getListeners().contains(this)) {
				pivot.getListeners().remove(this);
			}
		}
	}

	/**
	 * Get the type of a statistic
	 * 
	 * @param statisticKey statistic key
	 * @return the type of the statistic
	 * @see AbstractStatistics#getType(java.lang.String)
	 */
	@Override
    public Class<?> getType(String statisticKey) {
    	// Only AVG_TIME_QUERIES reports a String array; every other key, including the
    	// monitor-backed ones, falls back to Object.
    	if(statisticKey.equals(AVG_TIME_QUERIES)) {
    		return String[].class;
    	} 
    	return Object.class;
    }
	
	/**
	 * Get the value of a statistic
	 * 
	 * @param statisticKey statistic key
	 * @return the value of a statistic
	 * 
	 * @see AbstractStatistics#getValue(java.lang.String)
	 */
	@Override
	protected Object getValue(String statisticKey) throws Exception {
		// Average time queries
		if(statisticKey.equals(AVG_TIME_QUERIES)) {
			// The adders keep changing while this loop runs, so each entry is read on its own
			// rather than as one consistent snapshot.
			Map<String,Long> values= new HashMap<>(avgTimeQueries.size());

			for(Map.Entry<String,LongAdder[]> entry : avgTimeQueries.entrySet()){
				String type=entry.getKey();
				// Index 0 holds the query count and index 1 the summed time, and the division
				// truncates: 3 queries totalling 100 ms give 33.
				Long avg=entry.getValue()[1].longValue()/entry.getValue()[0].longValue();
				values.put(type, avg);
			}
			
			return convertResults(values);
		
		// Current number of active queries
		} else if(statisticKey.equals(ACTIVE_QUERIES_COUNT)) {
			return ((MultiVersionActivePivot)pivot).topQueriesFutures.size();
		}

		// Keys not computed here give null.
		return null;
	}
	
	/**
	 * Record a transaction operation.
	 * 
	 * @param transactionManagerId
	 * @param transactionId
	 * @param transactionInfo
	 */
	@Override
	public void transactionCommitted(String transactionManagerId, long transactionId,
			IActivePivotTransactionInfo transactionInfo) {
		// processed counts every fact touched, while added is the net change: 5 adds and 2
		// removals give processed 7 and added 3, and added is negative when removals outnumber
		// adds.
		long processed = transactionInfo.getNbAddedFacts() + transactionInfo.getNbRemovedFacts();
		long added = transactionInfo.getNbAddedFacts() - transactionInfo.getNbRemovedFacts();
		
		projectionMonitor.record(added);
		transactionEventMonitor.increment("COMMITTED", 1);
		transactionMonitor.record(processed);
		// Throughput is fed the processed count, not the net change.
		throughputMonitor.record(processed);
	}

	/**
	 * Record a rollback operation 
	 * 
	 * @param transactionManagerId
	 * @param transactionId
	 * 
	 * @see com.syvirel.biz.pivot.transaction.ITransactionListener#transactionRolledBack(java.lang.String, long)
	 */
	@Override
	public void transactionRolledBack(String transactionManagerId, long transactionId) {
		transactionEventMonitor.increment("ROLLEDBACK", 1);
	}

	/**
	 * Record a started transaction operation 
	 * 
	 * @param transactionManagerId
	 * @param transactionId
	 * 
	 * @see com.syvirel.biz.pivot.transaction.ITransactionListener#transactionStarted(java.lang.String, long)
	 */
	@Override
	public void transactionStarted(String transactionManagerId, long transactionId) {
		transactionEventMonitor.increment("STARTED", 1);
	}

	/**
	 * Post execution, record the time of the execution. 
	 * Increment the corresponding type.
	 * 
	 * @param query query
	 * @param time  duration of the query execution
	 */
	
	public void afterQueryExecution(IQuery<?> query, long time) {
		String type;
		if (query instanceof ActivePivotSyncActionQuery) {
			// The greedy regex removes everything up to the last dot, keeping the simple class
			// name: "a.b.FooAction" becomes "FooAction".
			type=((ActivePivotSyncActionQuery)query).getAction().getClass().getName().replaceAll(".*\\.", "");
		} else {
			type=query.getType();
		}
		
		// The same type string keys the type counter and the average map, so the two stay aligned.
		queryTimeMonitor.record(time);
		queryTypeMonitor.increment(type, 1);
		
		LongAdder[] val;
		// Compute average time queries
		if((val= avgTimeQueries.get(type))==null){
			avgTimeQueries.putIfAbsent(type, new LongAdder[]{new LongAdder(),new LongAdder()});
			val= avgTimeQueries.get(type);
		}
		// Count and total are separate adders, so a concurrent reader can see one updated before
		// the other.
		val[0].increment();
		val[1].add(time);
	}
	
	/**
	 * When a query comes out of a time out
	 * @param query the query
	 */
	public void queryTimeout(IQuery<?> query) {
		// Timeouts are keyed by query.getType() even for sync action queries, unlike
		// afterQueryExecution, which keys those by the action's class name.
		queryTimeoutMonitor.increment(query.getType(), 1);
	}
	
	/**
	 * Monitor of the number of subscriptions
	 * 
	 * 
	 */
	protected class SubscriptionMonitor extends AbstractMonitor{
		
		/**
		 * This is the only supported key; any other key gives null from getIndicator.
		 */
		public static final String ARRAY = "ARRAY";
		
		public SubscriptionMonitor(String name) {
			super(name);
		}
		
		@Override
		public Set<String> getSupportedKeys() {
			return Collections.singleton(ARRAY);
		}

		@Override
		public Class<?> getIndicatorClass(String indicatorKey) {
			return String[].class;
		}

		@Override
		public Object getIndicator(String indicatorKey) {
			if (ARRAY.equals(indicatorKey)) {
				Map<String,Integer> results= new HashMap<>();
				// Counts are rebuilt from the pivot's registered continuous queries on every read,
				// so this monitor records nothing.
				Set<String> cqQueryNames= pivot.registeredContinuousQueryNames();
				for (String cqQueryName:cqQueryNames){
					@SuppressWarnings("unchecked")
					IContinuousQuery<Object,IContinuousQueryUpdate<Object>>  cQuery= (IContinuousQuery<Object, IContinuousQueryUpdate<Object>>) pivot.getContinuousQuery(cqQueryName);
					// A name that resolves to no query is skipped.
					if (cQuery!= null){
						Integer count= results.get(cQuery.getType());
						// The first query of a type starts its count at 1.
						if (count==null){
							count=1;
						} else {
							Integer integer = count;
							count = count + 1;
						}
						results.put(cQuery.getType(), count);
					}
				}
				
				return convertResults(results);
			}
			
			return null;
		}
		
		/**
		 * Nothing to clear, since the counts are recomputed on every read.
		 */
		@Override
		public void reset() {}
	}
	
	
}
