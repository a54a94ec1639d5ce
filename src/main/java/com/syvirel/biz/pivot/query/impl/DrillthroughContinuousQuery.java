package com.syvirel.biz.pivot.query.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.dic.IDictionary;
import com.selsaren.logging.MessagesQueries;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;
import com.selsaren.store.transaction.ITransactionInformation;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughProperties;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.impl.PivotUtils;
import com.syvirel.biz.pivot.query.DrillthroughMaxRowsException;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.IDrillthroughUpdate;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.DrillthroughExecutor;
import com.syvirel.biz.pivot.source.IActivePivotSchemaSelectionMapping;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * 
 * {@link AActivePivotContinuousQuery} implementation for {@link IDrillthroughQuery}.
 * 
 *
 */
public class DrillthroughContinuousQuery extends AActivePivotContinuousQuery<List<IDrillthroughRow>, IDrillthroughUpdate> implements IDrillthroughContinuousQuery {

    /** serialVersionUID */
    private static final long serialVersionUID = -8611637239248114047L;

    private static final Logger LOGGER = MessagesQueries.getLogger(DrillthroughContinuousQuery.class);

    /**
     * Property telling whether the maximum number of drillthrough rows also applies to updates.
     * <p>
     * If enabled, updates exceeding the maximum are not sent to the listeners.
     */
    public static final String DRILLTHROUGH_MAX_ROWS_FOR_UPDATES = "DrillthroughMaxRowsForUpdates";

    /** Default value of {@link #DRILLTHROUGH_MAX_ROWS_FOR_UPDATES}. */
    public static final String DEFAULT_DRILLTHROUGH_MAX_ROWS_FOR_UPDATES = "false";

    /** Flag indicating if the number of retrieved rows must be checked to display a warning. */
    protected boolean checkMaxRows = false;

    /** Maximum number of rows loaded in the drillthrough query. */
    protected int maxRows = -1;

    /** Flag indicating if updates exceeding the maximum number of rows must be dropped. */
    protected boolean maxRowsForUpdates = Boolean.valueOf(DEFAULT_DRILLTHROUGH_MAX_ROWS_FOR_UPDATES);

    /** Drill through columns for the query */
    protected List<IDrillthroughHeader> headers;

    /** Formatters */
    protected IFormatter[] formatters;

    /** Already added rows */
    protected Map<Integer, List<IDrillthroughRow>> added = new TreeMap<Integer, List<IDrillthroughRow>>();

    /** Already removed rows */
    protected Map<Integer, List<IDrillthroughRow>> removed = new TreeMap<Integer, List<IDrillthroughRow>>();

    /** Already updated rows (by pair of old row/new row) */
    protected IPair<Map<Integer, List<IDrillthroughRow>>, Map<Integer, List<IDrillthroughRow>>> updated = createUpdatedRows();

    /** The query filtering condition */
    protected final ICondition condition;

    /** Associated Datastore fields dictionaries */
    protected IDictionary<?>[] datastoreFieldDictionaries;

    /**
     * The query branch name
     */
    protected final String branch;

    /**
     * Constructor.
     * 
     * @param name The query name
     * @param query The initial drill-through query
     * @param pivot The {@link IMultiVersionActivePivot} maintained by this instance.
     * @param datastore The associated {@link IFilteredDatastoreSelectionSession}
     */
    public DrillthroughContinuousQuery(String name, IQuery<List<IDrillthroughRow>> query,	IMultiVersionActivePivot pivot, IFilteredDatastoreSelectionSession datastore) throws QuartetException {
    	//
    	super(name, query, pivot);
    	//
		if (!(query instanceof IDrillthroughQuery)) {
			// getQuery() casts to IDrillthroughQuery, so any other query type is rejected here
			// before the instance can be used.
			throw new QuartetRuntimeException("Unexpected drill-through query " + query + ". The drill-through query must implement " + IDrillthroughQuery.class.getSimpleName());
		}

    	// A distributed pivot gets no local condition, stays on the master branch and never fills
    	// datastoreFieldDictionaries.
    	if (pivot.isDistributed()) {
    		condition = null;
    		branch = IEpoch.MASTER_BRANCH_NAME;
    	} else {
	    	// Pre-load the query condition
    		IActivePivotSchemaSelectionMapping selectionMapping = datastore.getSelectionMapping();
		    // The dictionary array follows the selection's field order, which is the order toTuple
		    // uses to decode records, so the two must stay aligned.
		    List<ISelectionField> fields = ((ISelection) selectionMapping.getFactSource()).getFields();
		    IDictionary<?>[] datastoreFieldDictionaries = new IDictionary<?>[fields.size()];
		    int fieldIdx = 0;
		    for (ISelectionField field : fields) {
		    	datastoreFieldDictionaries[fieldIdx++] = datastore.getFieldDictionaries().get(field.getExpression());
		    }
		    this.datastoreFieldDictionaries = datastoreFieldDictionaries;
	    	IActivePivotSession session = PivotUtils.extractSession(pivot);
	        // The condition is built once from the query and session at construction and is not
	        // rebuilt afterwards.
	        condition = DrillthroughExecutor.buildCondition(session, getQuery(), session.getDrillthroughExecutor().getLocationInterpreter());
	        branch = session.getActivePivot().getEpoch().getBranch();
    	}
        // Load drillthrough headers as we need to interpret stores transactions
        computeDrillthroughHeaders();
    }

	/**
     * Return the format of the field.
     *
     * @param fieldPath   the path to the field to test
     * @param schema      the {@link IDatastoreSchemaVersion} in which to compute
     * @param baseStoreName the name of the store the path starts from
     * @return the format
     */
    public static final int getFieldFormat(String[] fieldPath, IDatastoreSchemaVersion schema, String baseStoreName) {
        // Fails fast if the base store is unknown; the null check below then covers a path that
        // cannot be resolved from that store.
        IStoreMetadata baseStore = SchemaHelper.getStoreMetadataOrFail(baseStoreName, schema.getMetadata());
        IStoreMetadata store = SchemaHelper.getStoreMetadata(baseStore, fieldPath);
        if(store == null) {
            throw new QuartetRuntimeException("The drillthrough field " + Arrays.toString(fieldPath) + " is incorrect:" + SchemaHelper.explainPathError(schema.getMetadata(), baseStoreName, fieldPath));
        }
        String fieldName = SchemaHelper.getField(fieldPath);
		// The last path element names the field inside the resolved store.
		int fieldIndex = StoreUtils.getFieldIndex(store.getStoreFormat(), fieldName);
        return store.getStoreFormat().getRecordFormat().getType(fieldIndex);
    }

    /**
     *  Update maxRows, check validity of the input (maxRows and firstResults) and set flag if we must check the result size
     */
    protected void ensureMaxRowsState() {
        // Reset first so that a second init does not keep a flag left over from an earlier limit.
        checkMaxRows = false;

        // Any value other than -1 is rejected below, so after these checks maxRows is always -1.
        maxRows = getQuery().getMaxResults();
        if (maxRows != -1) {
			throw new QuartetRuntimeException("The parameter maxRows is not supported in drillthrough real-time");
		}
		if (getQuery().getFirstResult() != 0) {
			throw new QuartetRuntimeException("The parameter firstResult is not supported in drillthrough real-time");
		}

        // Extract the DrillthroughProperties
    	IDrillthroughProperties dtProps = pivot.getContext().get(IDrillthroughProperties.class);

        // This could be set to -1 meaning no limit.
        int globalMaxRows = DrillthroughProperties.getMaxRowsWithDefault(dtProps);

        // Because maxRows is -1 here, this reduces to "a global limit is set".
        if (globalMaxRows != -1 &&
                (maxRows == -1 || maxRows > globalMaxRows)) {

            if (globalMaxRows != Integer.MAX_VALUE) {
                // Example: a global limit of 1000 gives maxRows 1001; getting 1001 rows proves the
                // limit was exceeded, and messages report maxRows - 1 = 1000.
                maxRows = globalMaxRows + 1; // Load One More Row : This will enable to provide the exception
                checkMaxRows = true;
            } else {
                // Adding 1 to Integer.MAX_VALUE would overflow to a negative value, so no check
                // flag is set in this case.
                maxRows = Integer.MAX_VALUE; // No more need to add 1
            }
        }
    }

    /**
     * Compute the active Drillthrough header
     * @throws QuartetException If an Exception occurs during the headers computation (e.g. the session has been closed in the meantime).
     */
    protected void computeDrillthroughHeaders() throws QuartetException {
        // Compute drillthrough header
    	List<IDrillthroughHeader> allHeaders = ActivePivotSyncUtils.activePivotSyncExec(pivot.getHead(), new ActivePivotSyncUtils.ASimpleAction<List<IDrillthroughHeader>>() {
    		@Override
			protected List<IDrillthroughHeader> execute(IActivePivotSession session) throws QuartetException {
    			return session.getDrillthroughExecutor().executeHeaders(getQuery().getLocations(), getQuery().getMeasures(), true);
			}
		}, null);

        // Keep only the visible headers
		headers = DrillthroughExecutor.visibleHeaders(allHeaders);

        // The formatters are indexed like headers; when the query is not formatted this stays null
        // and format() returns tuples unchanged.
        formatters = getQuery().getIsFormatted() ? DrillthroughExecutor.getFormatters(
                MdxContextUtil.createCubeFormatter(pivot.getId(), pivot.getContext().get(IMdxContext.class)), headers) : null;

    }

    /**
     * Create an empty pair of maps accumulating updated rows (old rows on the left, new rows on the right).
     * 
     * @return The pair of maps of updated rows
     */
    public static IPair<Map<Integer, List<IDrillthroughRow>>, Map<Integer, List<IDrillthroughRow>>> createUpdatedRows() {
    	// Fresh TreeMaps keep partitions in ascending id order when they are flattened by addAll.
    	IPair<Map<Integer, List<IDrillthroughRow>>, Map<Integer, List<IDrillthroughRow>>> updated = new Pair<>();
    	updated.setLeft(new TreeMap<Integer, List<IDrillthroughRow>>());
    	updated.setRight(new TreeMap<Integer, List<IDrillthroughRow>>());
		return updated;
	}

    @Override
    public String getType() {
        return "DRILLTHROUGH";
    }

    @Override
    public IDrillthroughQuery getQuery() {
    	return (IDrillthroughQuery) super.getQuery();
    }

    @Override
    public ICondition getCondition() {
        return condition;
    }


	@Override
	protected void doInit(IAgent.State previousState, Properties properties) throws AgentException {
        // With null properties, maxRowsForUpdates keeps its current value, which defaults to
        // false.
        if (properties != null) {
            maxRowsForUpdates = Boolean.parseBoolean(properties.getProperty(DRILLTHROUGH_MAX_ROWS_FOR_UPDATES,
                    DEFAULT_DRILLTHROUGH_MAX_ROWS_FOR_UPDATES));
        }
        // Check the limit (depending on property and the maxResult parameter of query
        ensureMaxRowsState();
		// Limits are computed and validated before the parent initialization runs.
		super.doInit(previousState, properties);
	}

    @Override
    protected void register() {
    	pivot.getDrillthroughContinuousQueryEngine().register(this);
    }

    @Override
    protected void unregister() {
    	pivot.getDrillthroughContinuousQueryEngine().unregister(this);
    }

    /**
     * Return the current view of the continuous query
     * 
     * @return the current view of the continuous query
     */
    @Override
    public List<IDrillthroughRow> currentView() throws QueryException {
    	// Make sure the query is executed with the user context
    	setUpUserContexts();
    	// The finally block clears the user contexts even when the query or the max-rows check
    	// throws.
    	try {
	        List<IDrillthroughRow> currentView = (List<IDrillthroughRow>) pivot.execute(query);
	        if(currentView == null) {
	            return Collections.emptyList();
	        }
	        int rowCount = currentView.size();

	        // rowCount >= maxRows means more than the global limit; the message gives the limit
	        // (maxRows - 1) and the actual count.
	        if (checkMaxRows && rowCount >= maxRows) {
	            throw new DrillthroughMaxRowsException(getQuery(), "activepivot-queries", "EXC_DRILLTHROUGH_MAX_REACHED", new Object[] { maxRows - 1, rowCount });
	        }
	        // Return the result
	        return currentView;
    	} finally {
    		// Be sure to always clear the user context when exiting
    		clearUserContexts();
    	}
    }

    /**
     * Process the added rows
     * 
     * @param partitionId The partition ID of the transaction
     * @param records The loaded records
     */
    @SuppressWarnings("unchecked")
    public void recordsAdded(int partitionId, IRecordBlock<IRecordReader> records) {
    	// Each record becomes a header-ordered row; null tuples are skipped.
    	Iterator<IRecordReader> it = records.iterator();
    	List<IDrillthroughRow> tmpAdd = new ArrayList<>();
    	while (it.hasNext()) {
    		Object[] tuple = toTuple(partitionId, it.next());
    		tuple = format(tuple);
    		if (tuple != null) {
    			tmpAdd.add(Registry.create(IDrillthroughRow.class, tuple));
    		}
    	}
    	// Called even when nothing matched, which stores an empty list for the partition.
    	add(partitionId, tmpAdd);
    }

    /**
     * Store added rows in a map of lists.
     * 
     * @param partitionId The partition ID of the transaction
     * @param tmpAdd The rows to add
     */
    protected void add(int partitionId, List<IDrillthroughRow> tmpAdd) {
    	// Each accumulator map is locked on itself, so added, removed and updated are guarded
    	// independently.
    	synchronized (added) {
    		List<IDrillthroughRow> alreadyAdded = added.get(partitionId);
    		if (alreadyAdded == null) {
    			// The caller's list becomes the stored list and later batches are appended to it,
    			// so callers must not reuse it.
    			alreadyAdded = tmpAdd;
    		} else  {
    			alreadyAdded.addAll(tmpAdd);
    		}
    		added.put(partitionId, alreadyAdded);
		}
	}

    /**
     * Process the removed rows
     * 
     * @param partitionId The partition ID of the transaction
     * @param records The removed rows
	 */
	@SuppressWarnings("unchecked")
    public void recordsDeleted(int partitionId, IRecordBlock<IRecordReader> records) {
		Iterator<IRecordReader> it = records.iterator();
		List<IDrillthroughRow> tmpRemove = new ArrayList<>();
		while (it.hasNext()) {
			Object[] tuple = toTuple(partitionId, it.next());
			tuple = format(tuple);
			if (tuple != null) {
				tmpRemove.add(Registry.create(IDrillthroughRow.class, tuple));
			}
		}
		remove(partitionId, tmpRemove);
	}

    /**
     * Store removed rows in a map of lists.
     * 
     * @param partitionId The partition ID of the transaction
     * @param tmpRemove The rows to remove
     */
    protected void remove(int partitionId, List<IDrillthroughRow> tmpRemove) {
    	synchronized (removed) {
    		List<IDrillthroughRow> alreadyRemoved = removed.get(partitionId);
    		if (alreadyRemoved == null) {
    			alreadyRemoved = tmpRemove;
    		} else  {
    			alreadyRemoved.addAll(tmpRemove);
    		}
    		// Same ownership rule as add: the passed list may be stored and appended to later.
    		removed.put(partitionId, alreadyRemoved);
		}
	}


    /**
     * Process a store update by pairing the old and new values.
     * 
     * @param partitionId The partition ID of the transaction
     * @param oldValues The old values
     * @param newValues The newValues
     */
	@SuppressWarnings("unchecked")
    public void recordsUpdated(int partitionId,
    		IRecordBlock<IRecordReader> oldValues, IRecordBlock<IRecordReader> newValues) {

		List<IDrillthroughRow> removals = new  ArrayList<>();
		List<IDrillthroughRow> adds = new  ArrayList<>();

    	// We need to forward changes on content and not the physical row
    	Iterator<IRecordReader> oldIt = oldValues.iterator();
    	Iterator<IRecordReader> newIt = newValues.iterator();

    	// Old and new records are paired by position; if one block is longer, its extra records
    	// are ignored.
    	while (oldIt.hasNext() && newIt.hasNext()) {
    		Object[] oldTuple = toTuple(partitionId, oldIt.next());
    		oldTuple = format(oldTuple);

    		Object[] newTuple = toTuple(partitionId, newIt.next());
    		newTuple = format(newTuple);

    		// This is an update (The filters match)
    		if (oldTuple != null && newTuple != null) {
    			// Effective update
   				removals.add(Registry.create(IDrillthroughRow.class, oldTuple));
   				adds.add(Registry.create(IDrillthroughRow.class, newTuple));
    		}

    		// The row enters the view, so it is reported as a plain addition.
    		if (oldTuple == null && newTuple != null) {
    			// add
    			List<IDrillthroughRow> tmpAdd = new  ArrayList<>();
       			tmpAdd.add(Registry.create(IDrillthroughRow.class, newTuple));
       			add(partitionId, tmpAdd);
    		}

    		// The row leaves the view, so it is reported as a plain removal.
    		if (oldTuple != null && newTuple == null) {
    			// removal
    			List<IDrillthroughRow> tmpRemove = new  ArrayList<>();
       			tmpRemove.add(Registry.create(IDrillthroughRow.class, oldTuple));
       			remove(partitionId, tmpRemove);
    		}
		}

    	synchronized (updated) {
    		Map<Integer, List<IDrillthroughRow>> removalMap = updated.getLeft();
    		List<IDrillthroughRow> alreadyRemoved = removalMap.get(partitionId);
    		if (alreadyRemoved == null) {
    			// As in add, the local lists become the stored lists when the partition has no
    			// entry yet.
    			alreadyRemoved = removals;
    		} else  {
    			alreadyRemoved.addAll(removals);
    		}
    		removalMap.put(partitionId, alreadyRemoved);

    		Map<Integer, List<IDrillthroughRow>> addMap = updated.getRight();
    		List<IDrillthroughRow> alreadyAdded = addMap.get(partitionId);
    		if (alreadyAdded == null) {
    			alreadyAdded = adds;
    		} else  {
    			alreadyAdded.addAll(adds);
    		}
    		addMap.put(partitionId, alreadyAdded);
    	}

    }

    /**
     * Process the deleted rows during a partition drop
     * 
     * @param partitionId The partition ID of the transaction
     * @param valuesByField The values of the dropped partition by field
     * @param records The deleted records
	 */
    public void partitionDropped(int partitionId, List<int[]> valuesByField, IRecordBlock<IRecordReader> records) {
    	// Dropped records are handled as deleted ones
    	recordsDeleted(partitionId, records);
    }

    /**
     * Build a tuple from a record containing
     * the all field values
     * 
     * @param partitionId The partition ID of the transaction
     * @param record The record
     * @return The tuple
     */
    protected Object[] toTuple(int partitionId, IRecordReader record) {
		// Raw record values are decoded with the field dictionaries, in selection field order.
		Object[] tuple = DrillthroughUtils.tuple(record, datastoreFieldDictionaries);

		// Extract row informations based on the drillthroughColumns aggregated values
        Object[] drillthroughRow = new Object[headers.size()];
        for (int i = 0; i < headers.size(); i++) {
            try {
            	// A column that fails to compute gets the global default object, so one bad column
            	// does not drop the whole row.
            	drillthroughRow[i] = headers.get(i).getColumn().compute(tuple);
            } catch (Exception e) {
           		// Encode as default rule
           		drillthroughRow[i] = IRecordFormat.GLOBAL_DEFAULT_OBJECT;
            }
        }
	    return drillthroughRow;
	}

    /**
     * Clear the currently accumulated values
     */
    public void clear() {
    	added.clear();
    	removed.clear();
    	// updated is replaced by a new pair rather than emptied in place.
    	updated = createUpdatedRows();
    }

	/**
	 * Called when a store transaction starts (we do not really need this kind of information but...)
	 * 
	 * @param version The datastore version
	 * @param information The transaction information
	 */
	public void transactionStarted(IDatastoreVersion version, ITransactionInformation information) {
		// We do not need this kind of information for drillthrough
	}

	/**
	 * Notify listeners once each store transaction is terminated : in this case we send the computed datastore change to the listeners
	 * 
	 * @param version The committed datastore version
	 */
	public void transactionCommitted(IDatastoreVersion version) {
		 List<IDrillthroughRow> totalAdded = addAll(added);
		 List<IDrillthroughRow> totalRemoved = addAll(removed);
		 // The sizes are widened to long before adding them, so the sum cannot overflow int;
		 // update pairs are not counted.
		 long rowCount = (long) (totalAdded != null ? totalAdded.size() : 0) + (totalRemoved != null ? totalRemoved.size() : 0);

	     // Example: with a limit of 1000 (maxRows 1001), 1001 combined adds and removes triggers
	     // the warning.
	     if (checkMaxRows && rowCount >= maxRows) {
	    	// Warning for max reaching
	    	LOGGER.warning(MessageUtil.formMessage("activepivot-queries", "EXC_DRILLTHROUGH_MAX_REACHED", new Object[] { maxRows - 1 }));
	    	// Drop the update if the limit also applies to updates
	    	if (maxRowsForUpdates) {
	    		// The dropped rows are cleared so that they are not sent with the next commit.
	    		clear();
	    		return;
	    	}
	     }

		// Send to listeners (potential filters)
		for (IContinuousQueryListener<List<IDrillthroughRow>, IDrillthroughUpdate> listener: listeners) {
			// Each listener gets its own update object with freshly flattened update lists; the
			// added and removed lists are shared by all listeners.
			IDrillthroughUpdate update = new DrillthroughUpdate(version.getEpochId(), this, null, totalAdded, totalRemoved, new Pair<List<IDrillthroughRow>, List<IDrillthroughRow>>(addAll(updated.getLeft()), addAll(updated.getRight())), false);
			listener.viewUpdated(update);
		}
		// Clear made changes
		clear();
	}

	/**
	 * Concatenates all partitions' lists in ascending partition id; never returns null, and an
	 * empty map gives an empty list.
	 */
	public List<IDrillthroughRow> addAll(Map<Integer, List<IDrillthroughRow>> added) {
		List<IDrillthroughRow> resultRows = new ArrayList<>();
		for (List<IDrillthroughRow> value : added.values()) {
			resultRows.addAll(value);
		}
		return resultRows;
	}

	/**
	 * Just be sure to clear everything once a transaction is rollbacked
	 */
	public void transactionRolledBack() {
		// Just be sure to clear everything
		clear();
	}

	/**
	 * Clear current updates
	 */
	public void cleared() {
		clear();
	}

	/**
	 * Getter for the computed headers
	 * @return The headers used
	 */
	public List<IDrillthroughHeader> getHeaders() {
		return headers;
	}

	/**
	 * Return the branch the query is made on.
	 * 
	 * @return The branch name
	 */
	@Override
	public String getBranch() {
		return branch;
	}

	/**
	 * Return true since the drillthrough continuous queries are not expected to be often modified, and clearing them is less expensive
	 * than merging or splitting.
	 * 
	 * @return true
	 */
	public boolean isClearable() {
		// Always true for drillthrough continuous queries.
		return true;
	}
	
    /**
     * A null tuple passes through as null; callers treat null as "no row".
     */
    protected Object[] format(	Object[] tuple) {
    	if (null == tuple) {
    		return null;
    	} else {
    	    if (null == formatters) {
    	        return tuple;
    	    } else {
    	        Object[] result = new Object[tuple.length];
    	        // Assumes one formatter per tuple position, that is, as many formatters as
    	        // headers.
    	        for (int i = 0; i < tuple.length; i++) {
    	            try {
    	                result[i] = formatters[i].format(tuple[i]);
    	            } catch (Exception e) {
    	                // A failing formatter marks only its own cell, so the rest of the row is
    	                // kept.
    	                result[i] = "ERROR";
    	            }
    	        }
    	        return result;
    	    }
    	}
    }
}
