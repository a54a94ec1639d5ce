/*
 * Ties several pivot instances to one datastore selection session and relays datastore
 * transactions to them through a single schema transaction manager. Lifecycle calls (init, start,
 * stop) are passed on to each contained pivot, and afterStart registers a continuous selection on
 * the datastore with this schema as its listener. Datastore events then arrive in order
 * (transactionStarted, record or partition changes, then transactionCommitted or
 * transactionRolledBack), and each is forwarded to the transaction manager. The
 * factlessHierarchies state and the continuousSelection field link the first transaction to a
 * one-time contribution of default records. The static redirectCondition rewrites filter
 * conditions onto allowed fields, and the nested container builds each pivot over a filtered
 * session.
 */
package com.syvirel.biz.pivot.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.logging.MessagesCore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.store.IDatastoreSelectionSession;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.impl.DatastoreSelectionSession;
import com.selsaren.store.impl.FilteredDatastoreSelectionSession;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableByteRecord;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.impl.RecordBlock;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IShadowAwareCompositeSelectionListener;
import com.selsaren.store.transaction.ITransactionInformation;
import com.selsaren.util.impl.CompletionSync;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.IActivePivotSchemaSelectionRegistrar;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotSchemaDescription;
import com.syvirel.biz.pivot.source.IActivePivotSchemaSourceMapping;
import com.syvirel.biz.pivot.transaction.ActivePivotTransactionException;
import com.syvirel.biz.pivot.transaction.IActivePivotSchemaTransactionManager;
import com.syvirel.biz.pivot.transaction.impl.ActivePivotSchemaTransactionManager;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.filtering.IAccessor;
import com.syvirel.fwk.filtering.ICondition;
import com.syvirel.fwk.filtering.ILogicalCondition;
import com.syvirel.fwk.filtering.IMultipleAccessor;
import com.syvirel.fwk.filtering.ISingleAccessor;
import com.syvirel.fwk.filtering.ISubCondition;
import com.syvirel.fwk.filtering.impl.MultipleAccessor;
import com.syvirel.fwk.filtering.impl.SingleAccessor;
import com.syvirel.fwk.filtering.impl.SubCondition;
import com.syvirel.fwk.impl.AAtomicAgent;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * ActivePivotSchema implements the {@link IActivePivotSchema}. It derives:
 * <ul>
 * <li>{@link AAtomicAgent} to handle lifecycle</li>
 * <li>{@link IShadowAwareCompositeSelectionListener} to receive events from the datastore</li>
 * </ul>
 * 
 * 
 */
public class ActivePivotSchema extends AAtomicAgent implements
		IActivePivotSchema, 
		IShadowAwareCompositeSelectionListener, IMonitoredComponent {

	/** Serial version UID */
	private static final long serialVersionUID = -3584399671016185133L;

	/** Class logger */
	protected static final transient Logger logger = MessagesCore.getLogger(ActivePivotSchema.class);

	/** ActivePivotSchema ID */
	protected final String id;
	
	/** Map of underlying ActivePiot **/
	protected final Map<String, ActivePivotContainer> activePivots;

	/** Transaction manager */
	protected final ActivePivotSchemaTransactionManager transactionManager;
	/** Monitoring statistics */
	protected final ActivePivotSchemaStatistics statistics = new ActivePivotSchemaStatistics(this);
	
	/** Store of data */
	protected final DatastoreSelectionSession datastore;
	
	/** Selection description*/
	protected final ISelectionDescription selectionDescription;
	
	/** Continuous selection registered on the datastore */
	protected IContinuousCompositeSelection continuousSelection;
	
	/**
	 * Factless Hierarchies support
	 */
	protected enum InitState {
		/** No initial transaction*/
		NONE, 
		/** Initial transaction in progress*/
		IN_PROGRESS,  
		/** Initial transaction performed*/
		DONE
	}
	/** InitState for factless hierarchies*/
	protected InitState factlessHierarchies = InitState.NONE;
	
	/**
	 * Constructor
	 */
	public ActivePivotSchema(
			String id,
			Map<String, ActivePivotContainer> activePivots,
			DatastoreSelectionSession datastore,
			ISelectionDescription selectionDescription) {
		super();

		this.id = id;
		this.activePivots = activePivots;
		this.datastore = datastore;

		// Create transaction manager
		transactionManager = createTransactionManager();
		
		// Assigned after createTransactionManager runs, so an overriding createTransactionManager
		// that reads this field during construction sees null.
		this.selectionDescription = selectionDescription;
		
	}

	/**
	 * Returns the type of implementation.
	 * 
	 * @return the type of implementation.
	 */
	@Override
	public String getType() {
		return "ActivePivotSchema";
	}
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public IDatastoreSelectionSession getDatastoreSession() {
		return this.datastore;
	}

	@Override
	public Set<String> getPivotIds() {
		// A new set is built on each call, so changing the result never alters the pivot map.
		Set<String> result = new HashSet<String>();
		result.addAll(activePivots.keySet());
		return result;
	}
	
    public Map<String, ActivePivotContainer> getActivePivotContainers(){
    	// Unlike getPivotIds, this returns the live map itself.
    	return activePivots;
    }

	public IEpochCreator getEpochCreator(){
		// Used by transactionCommitted to make an epoch when no datastore version is supplied.
		return datastore.getDatastore().getEpochCreator();
	}

	/**
	 * Instantiate an {@link ActivePivotSchemaTransactionManager}.
	 * 
	 * @return a default {@link ActivePivotSchemaTransactionManager}
	 */
	protected ActivePivotSchemaTransactionManager createTransactionManager() {
		// Called from the constructor, so it receives this schema before the constructor has
		// finished.
		return new ActivePivotSchemaTransactionManager(this, id);
	}

	@Override
	@SuppressWarnings("unchecked")
	public IMultiVersionActivePivot retrieveActivePivot(String id) {
		ActivePivotContainer container = activePivots.get(id);
		// Null both for an unknown id and for a container whose pivot has not yet been built by
		// createPivot, since instance is only set there.
		return (container == null) ? null : container.getInstance();
	}
	
	public ActivePivotContainer retrieveActivePivotContainer(String id) {
		return activePivots.get(id);
	}

	@Override
	public IActivePivotSchemaTransactionManager getTransactionManager() {
		return transactionManager;
	}

	@Override
	protected void doInit(State previousState, Properties props) throws AgentException {

		// Kept in the inherited properties field first, so every pivot instance below is
		// initialised with the same properties.
		properties = props;
		
		// Init ActivePivot cubes
		for(ActivePivotContainer pivotContainer: activePivots.values()){
			
			((IAgent)pivotContainer.getInstance()).init(properties);
		}

		// Log INFO
		if ( logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE,"INFO_INITIALIZED", getId());
			}
		
	}

	/**
	 * Start service
	 */
	@Override
	protected void doStart(State previousState) throws AgentException {

		try {
		
			for(ActivePivotContainer pivotContainer: activePivots.values()){
				
				// Pivots already STARTED are skipped, so a start of the schema never calls start
				// twice on the same pivot.
				if (((IAgent) pivotContainer.getInstance()).getStatus() == State.STARTED){
					continue;
				}
				((IAgent) pivotContainer.getInstance()).start();
			}
		}
		catch (AgentException e) {
			// Rethrown unchanged so the generic catch below does not wrap it a second time.
			throw e;
		} catch (Exception e) {
			// Any other failure is wrapped with a message key whose arguments are the schema id
			// and the constant 1.
			throw new AgentException(e, "activepivot-core", "EXC_START_SCHEMA",
					new Object[] { this.getId(), Integer.valueOf(1) });
		}

		// Log INFO
		if ( logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE,"INFO_STARTED", getId());
			}
	}

	protected void afterStart() {
		// With a null datastore nothing is registered and continuousSelection stays null;
		// unregisterDatastoreSelection applies the same check.
		if( datastore != null){
			registerDatastoreSelection();
		}
	}

	@Override
	protected void doPause(State previousState) throws AgentException {
		// Pause and resume always fail for a schema; only init, start and stop are supported.
		throw new AgentException("ActivePivot Schema cannot be paused/resumed");
	}

	@Override
	protected void doResume(State previousState) throws AgentException {
		throw new AgentException("ActivePivot Schema cannot be paused/resumed");
	}

	@Override
	protected void doStop(State previousState) throws AgentException {

		try {

			// The datastore selection is stopped before any pivot is stopped; pivots already
			// STOPPED are then skipped.
			unregisterDatastoreSelection();
			
			for(ActivePivotContainer pivotContainer: activePivots.values()){
				
				if (((IAgent) pivotContainer.getInstance()).getStatus() == IAgent.State.STOPPED){
					continue;
				}
				((IAgent) pivotContainer.getInstance()).stop();
			}
		}
		catch (AgentException e) {
			throw e;
		} catch (Exception e) {
			// Unlike doStart, non-agent failures here are wrapped without a message key.
			throw new AgentException(e);
		}

		// Log INFO
		if ( logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE,"INFO_STOPPED", getId());
			}
	}

	protected void registerDatastoreSelection() {
		
		IActivePivotSchemaSelectionRegistrar registrar = Registry.create(IActivePivotSchemaSelectionRegistrar.class);
		// The registrar, created through the Registry, builds the continuous selection from the
		// schema's datastore session, with this schema passed as the listener argument.
		IContinuousCompositeSelection continuousSelection = registrar.registerSelection(this.datastore, this);
		
		// Must be set here: contributeDefaultValuesToFactlessHierarchies and
		// unregisterDatastoreSelection both read this field.
		this.continuousSelection = continuousSelection;
		datastore.setContinuousSelection(continuousSelection);
		String branch = IEpoch.MASTER_BRANCH_NAME;
		// Example: with two pivots where only the second has its epoch dimension enabled, branch
		// becomes null at the second pivot and the loop exits there.
		for (ActivePivotContainer pivot : this.getActivePivotContainers().values()) {
			if (pivot.getInstance().getDescription().getEpochDimensionDescription().isEnabled()) {
				branch = null; // Needed in order to listen to all branches of selection
				break;
			}
		}
		// A null branch registers for every branch; otherwise only the master branch is listened
		// to.
		continuousSelection.addListener(this, null, branch);
		
        IDatastoreVersion version = datastore.getDatastore().getMostRecentVersion();
        
        // A positive epoch id on the latest version means the datastore is past its first epoch;
        // only a warning is logged and registration still goes ahead.
        if (version.getEpochId() > 0) {
        	logger.log(Level.WARNING, "WARNING_SCHEMA_REGISTERED_ON_DATASTORE_WITH_DATA");
        }

	}
	
	protected void unregisterDatastoreSelection()  {

		if (datastore != null) {
			// Relies on registerDatastoreSelection having run, since continuousSelection is only
			// set there.
			continuousSelection.stop();
		}
	}
	

	@Override
	public void rebuild(){
		// Run through the transaction manager's maintenance path rather than directly on the
		// pivots.
		transactionManager.performMaintenanceOperation(new Runnable() {
			
			@Override
			public void run() {

				CompletionSync sync = new CompletionSync();

				for(ActivePivotContainer container: activePivots.values()){
					// Every pivot is given the same CompletionSync, cast to the completer type its
					// rebuild expects, and invoke is called once after all pivots have received
					// it.
					container.getInstance().rebuild((CancellableCountedCompleter) sync);
				}
				
				sync.invoke();
			}
		});
	}

	public void transactionStarted(
			final IDatastoreVersion version,
			final ITransactionInformation info) {

		try {
			// Opens the schema transaction from the datastore's transaction information, converted
			// to properties, before any record event of that transaction arrives.
			transactionManager.startTransaction(ActivePivotSchemaTransactionManager.toProperties(info));

			transactionManager.setPreviousDatastoreVersion(version);
			
			// Only the first transaction ever started runs the default-record contribution,
			// because the state is NONE only then or after a rollback of that first transaction.
			if (InitState.NONE == factlessHierarchies) {
				// First update starting => Init recipe of hierarchies with factless levels
				factlessHierarchies = InitState.IN_PROGRESS;
				contributeDefaultValuesToFactlessHierarchies( );
			}
		} catch (ActivePivotTransactionException ex) {
			// The checked transaction exception is rethrown unchecked because these listener
			// methods declare none.
			throw new QuartetRuntimeException(ex);
		}
	}

	public void recordsAdded(int sourceId, int partitionId,
			final IRecordBlock<IRecordReader> records){

		try {
			// Added records fill the third argument of updateAll and an empty block fills the
			// fourth; recordsDeleted uses the opposite positions.
			transactionManager.updateAll(sourceId, partitionId, records, Records.EMPTY_RECORD_BLOCK);
		} catch (QuartetException ex) {
			throw new QuartetRuntimeException(ex);
		}
	}

	public void recordsDeleted(int sourceId, int datastorePartitionId,
			final IRecordBlock<IRecordReader> records){

		try {
			transactionManager.updateAll(sourceId, datastorePartitionId, Records.EMPTY_RECORD_BLOCK, records);
		} catch (QuartetException ex) {
			throw new QuartetRuntimeException(ex);
		}
	}

	public void recordsUpdated(int sourceId, int datastorePartitionId,
			final IRecordBlock<IRecordReader> oldValues,
			final IRecordBlock<IRecordReader> newValues){

		try {
			// New values take the position recordsAdded fills and old values the position
			// recordsDeleted fills.
			transactionManager.updateAll(sourceId, datastorePartitionId, newValues, oldValues);
		} catch (QuartetException ex) {
			throw new QuartetRuntimeException(ex);
		}
	}

	public void partitionDropped(
			int sourceId,
			int partitionId,
			List<int[]> dropCondittionsFields,
			IRecordBlock<IRecordReader> records) {
		try {
			// The drop condition fields and the dropped records are passed on unchanged for the
			// given source and partition.
			transactionManager.dropPartition(sourceId, partitionId, dropCondittionsFields, records);
		} catch (ActivePivotTransactionException e) {
			throw new QuartetRuntimeException(e);
		}
	}

	public void transactionCommitted(final IDatastoreVersion datastoreVersion) {

		try {
			// Marking DONE at commit means the default records contributed in the first
			// transaction are never contributed again; NONE and DONE stay unchanged here.
			if (InitState.IN_PROGRESS == factlessHierarchies) {
				factlessHierarchies = InitState.DONE;
			}
			IEpoch commitEpoch;
		
			if (datastoreVersion != null) {
				commitEpoch = datastoreVersion.getEpoch();
			} else {
				// No datastore version: create a new epoch on the master branch
				commitEpoch = getEpochCreator().createNewEpoch(IEpoch.MASTER_BRANCH_NAME, false, System.currentTimeMillis());
			}
			// Commits the schema transaction under the epoch chosen above.
			transactionManager.commit(commitEpoch);
		} catch (ActivePivotTransactionException ex) {
			throw new QuartetRuntimeException(ex);
		}
	}

	public void transactionRolledBack() {
		try {
			// A rollback before the first commit returns the state to NONE, so the next
			// transactionStarted contributes the default records again.
			if ( InitState.DONE != factlessHierarchies) {
				factlessHierarchies = InitState.NONE ;
			}
			// The previous version recorded at transactionStarted is cleared before the rollback
			// itself.
			transactionManager.setPreviousDatastoreVersion(null);
			transactionManager.rollback();
		} catch (ActivePivotTransactionException ex) {
			throw new QuartetRuntimeException(ex);
		}
	}
	

	/* ------------------------------------------------------------------------
	 * Data redirection
	 * ------------------------------------------------------------------------
	 */

	public static ICondition redirectCondition(
			ICondition condition,
			Map<String, IField> allowedFields) throws QuartetException {
		// Rewrites a condition tree so that each field it names is replaced by the property of the
		// allowed field of the same name; a null result means no filtering.
		if (condition == null) {
			// Accepts all
			return null;
		} else if (condition instanceof ILogicalCondition) {
			ILogicalCondition logicalCondition = (ILogicalCondition)condition;
			ICondition[] subConditions = logicalCondition.getConditions();
			if (null != subConditions) {
				// Sub-conditions are rewritten in order into a new array; a sub-condition that
				// rewrites to null stays null in its slot.
				ICondition[] subConditionsClone = new ICondition[subConditions.length];
				for (int i = 0; i < subConditions.length; ++i) {
					subConditionsClone[i] = redirectCondition(subConditions[i], allowedFields);
				}
				// The rebuilt logical condition is created through the plugin registered for the
				// original condition's type, so AND/OR-style nesting is kept.
				ILogicalCondition clone = Registry.getExtendedPlugin(ILogicalCondition.class)
						.valueOf(logicalCondition.getType())
						.create((Object[])subConditionsClone);
				return clone;
			} else {
				// Accepts all
				return null;
			}
		} if (condition instanceof ISubCondition) {
			IAccessor accessor = ((ISubCondition)condition).getAccessor();
			if (accessor instanceof ISingleAccessor) {
				ISingleAccessor sing = (ISingleAccessor)accessor;
				// Only the first element of the property chain is used as the field name; the rest
				// of the chain is replaced by the allowed field's property.
				String fieldName = sing.getProperty().getPropertyChain().get(0).getExpression();
				if (allowedFields.containsKey(fieldName)) {
					IProperty property = allowedFields.get(fieldName).getProperty();
					IAccessor newAccessor = new SingleAccessor(property);
					// Example: a condition on "price" with allowedFields holding "price" returns a
					// new sub-condition on that field's property with the same inner condition.
					return new SubCondition(newAccessor,((ISubCondition) condition).getCondition());
				} else {
					// A field missing from allowedFields rejects the whole condition.
					throw new QuartetException(
							"On field '" + fieldName + "'"
							+ " an invalid condition has beeen detected: " + condition);
				}
			} else {
				// Any accessor that is not single is treated as a multiple accessor.
				IMultipleAccessor mult = (IMultipleAccessor)accessor;
				IProperty[] properties = mult.getProperties();
				IProperty[] newProperties = new IProperty[properties.length];
				for (int i = 0;i < properties.length;i++) {
					// Each property is mapped in order, and the first name not in allowedFields
					// stops the rewrite with an exception.
					String fieldName = properties[i].getPropertyChain().get(0).getExpression();
					if (allowedFields.containsKey(fieldName)) {
						newProperties[i] = allowedFields.get(fieldName).getProperty();
					} else {
						throw new QuartetException(
								"On field '" + fieldName + "'"
								+ " an invalid condition has beeen detected: " + condition);
					}
				}
				IAccessor newAccessor = new MultipleAccessor(newProperties);
				return new SubCondition(newAccessor,((ISubCondition) condition).getCondition());
			}
		} else {
			// Conditions that are neither logical nor sub-conditions are rejected.
			throw new QuartetException("Invalid condition detected: " + condition);
		}
	}

	/**
	 * Container for ActivePivotInstance storing additional data.
	 * 
	 * 
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static class ActivePivotContainer {
	
		/** ActivePivot Instance description **/
		protected final IActivePivotInstanceDescription description;
		/** ActivePivot Instance session on the underlying schema session */
		protected final IFilteredDatastoreSelectionSession session;
		/** Redirection condition */
		protected final ICondition condition;
		
		/** ActivePivot Instance **/
		protected IMultiVersionActivePivot instance;
		
		protected ActivePivotContainer(
				IActivePivotInstanceDescription description,
				IDatastoreSelectionSession session) {
			// The session's selection mapping must be a schema source mapping; it supplies the
			// filter condition for this pivot's id.
			IActivePivotSchemaSourceMapping<?> sourceMapping =
					(IActivePivotSchemaSourceMapping<?>) session.getSelectionMapping();
			condition = sourceMapping.getCondition(description.getId());
			// The pivot sees the schema session only through this filter, so it receives just the
			// records matching its condition.
			this.session = new FilteredDatastoreSelectionSession(session, condition);
			this.description = description;
		}
		
		public ICondition getCondition() {
			return condition;
		}

		public IMultiVersionActivePivot getInstance(){
			return instance;
		}
		
		protected void createPivot() {
			String key;

			// Distribution is chosen solely by whether cluster definitions are present.
			boolean useDistribution = (description.getClusterDefinitions() != null);

			if (!useDistribution) {
				key = "ActivePivot-NEXT";
			} else {
				key = "ActivePivot-NEXT_DIST";
			}
			// The factory is looked up in the plugin registry under the key chosen above.
			IFactoryValue factory = Registry.getExtendedPlugin(IMultiVersionActivePivot.class).valueOf(key);
			if (factory == null) {
				// No factory registered: fall back to the default implementation when not distributed
				if (useDistribution) {
					// Without a factory a distributed pivot cannot be built; only the
					// non-distributed case falls back to the default class below.
					throw new QuartetRuntimeException(
							"Cannot find a factory for " + IMultiVersionActivePivot.class + " with this plugin key "
									+ key);
				}

				instance = new MultiVersionActivePivot(
						description.getId(),
						description.getActivePivotDescription(),
						session);
			} else {
				if (!useDistribution) {
					instance = (IMultiVersionActivePivot)factory.create(
						description.getId(),
						description.getActivePivotDescription(),
						session);
				} else {
					// The distributed factory receives the cluster definitions as an extra
					// argument before the session.
					instance = (IMultiVersionActivePivot)factory.create(
							description.getId(),
							description.getActivePivotDescription(),
							description.getClusterDefinitions(),
							session);
				}
			}
		}

		public IActivePivotInstanceDescription getDescription() {
			return description;
		}
	}

	/**
	 * Return the ActivePivotSchemaDescription of this Schema
	 * 
	 * @return the ActivePivotSchemaDescription
	 */
	@Override
	public IActivePivotSchemaDescription getDescription() {

		// A new description is built on each call; pivot descriptions follow the iteration order
		// of the pivot map.
		ActivePivotSchemaDescription desc = new ActivePivotSchemaDescription();
		desc.setDatastoreSelection(this.selectionDescription);
		List<IActivePivotInstanceDescription> pivots = new java.util.ArrayList<IActivePivotInstanceDescription>();
		for (ActivePivotContainer pivot : this.activePivots.values()) {
			pivots.add(pivot.getDescription());
		}
		desc.setActivePivotInstanceDescriptions(pivots);
		return desc;
	}


	/**
	 * Contributes a default, empty record per selection for each leaf store below a selection base which does not map to the fact table.
	 * This default, empty record ensures that such empty stores - that is, stores which do not contribute records to the selection -
	 * are effectively present in the datastore version.
	 * 
	 * @throws ActivePivotTransactionException
	 */
	@SuppressWarnings("unchecked")
	protected void contributeDefaultValuesToFactlessHierarchies() throws ActivePivotTransactionException {
		// Only transactionStarted calls this, right after setting the state to IN_PROGRESS.
		assert factlessHierarchies == InitState.IN_PROGRESS : String.valueOf(factlessHierarchies);
		// Retrieve fact source and main base store
		int factSelectionId = datastore.getSelectionMapping().getFactSourceIndex();
		String baseStoreName = datastore.getBaseStoreMetadata().getName();
		// Retrieve schema
		IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> storeGraph = this.datastore.getDatastore()
				.getSchemaMetadata().getStoreGraph();
		// Contribute null records to all selections reaching the fact table
		int size = continuousSelection.getSelectionCount();
		// Example: with three selections and fact index 1, only selections 0 and 2 are checked.
		for (int selectionId = 0; selectionId < size; ++selectionId) {
			if (factSelectionId != selectionId) {
				String selectionBaseStore = continuousSelection.getSelection(selectionId)
						.getBaseStore();
				// A selection qualifies only when the store graph's reachers of its base store
				// include the schema's base store.
				if (storeGraph.getReachers(Collections.singleton(selectionBaseStore))
						.contains(baseStoreName)) {
					IByteRecordFormat format = continuousSelection.getRecordFormat(selectionId);
					IWritableByteRecord record = format.newRecord();
					// Every field of the single record is set to its format default.
					for (int i = 0; i < format.getFieldCount(); ++i) {
						format.writeDefault(record, i);
					}
					RecordBlock block = new RecordBlock(format, Arrays.<IWritableRecord>asList(record));
					// The one-record block is sent as an addition to partition 0 of that
					// selection, inside the transaction just started.
					transactionManager.updateAll(selectionId, 0, block, Records.EMPTY_RECORD_BLOCK);
				}
			}
		}
	}
	
	@Override
	public String toString() {
		return "ActivePivotSchema [id=" + id + "]";
	}

	/**
	 * Returns the list of available attributes associated with this component. Attributes are different
	 * from properties as they are more meant to give generic information about the component (is it running ?
	 * did an error occur ? ect.).
	 *
	 * @return the list of available attributes
	 */
	public List<IProperty> getAvailableAttributes() {
		// Returns null rather than an empty list.
		return null;
	}
	
	/**
	 * The list of available operations.
	 */
	protected final static List<IOperationInfo> availableOperations;
	static {
		List<IOperationInfo>  _availableOperations = new ArrayList<>();
		// rebuild is the only operation exposed, and the list is unmodifiable.
		_availableOperations.add(new SimpleCallOperationInfo("rebuild", "Rebuild and compress the underlying structures"));
		availableOperations = Collections.unmodifiableList(_availableOperations);
	}
	/**
	 * Returns the list of available operations associated with this component. Operations are actions that ActivePivot might be able to perform.
	 * Use this method to get details about an operation.
	 *
	 * @return the list of available operations
	 */
	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}


	@Override
	public ActivePivotSchemaStatistics getStatistics() {
		return statistics;
	}
	
    @SuppressWarnings("unchecked")
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
        // A LinkedHashMap keeps the pivot map's iteration order; pivots that are not monitored
        // components, including a null instance, are left out.
        Map<String, IMonitoredComponent> children = new LinkedHashMap<>();
        
        for (Map.Entry<String, ActivePivotContainer> entry : activePivots.entrySet()) {
        	IMultiVersionActivePivot pivot = entry.getValue().getInstance();
            if (pivot instanceof IMonitoredComponent) {
            	children.put(entry.getKey(), (IMonitoredComponent) pivot);
            }
        }
        
        return children;
    }
	

	public boolean isShadowAware() {
		// Always true for this schema.
		return true;
	}

}
