/*
 * Routes contributions from base store partitions into this provider's own bitmap partitions
 * through a sub-partitioning function. The function is built once in the constructor from the base
 * store's partitioning fields that the provider also reads. The same function then serves
 * getPartitioning, getTargetPartitionId, isPartitionedByValue and the NUMA report in
 * getNumaConfiguration. Partition creation tasks pick their thread pool from the original base
 * store partition id. When a datastore session exists, that pool is the one the session uses for
 * the store partition.
 */
package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.jit.impl.JustInTimeAggregateProviderBase;
import com.selsaren.pivot.cube.provider.partition.impl.AggregateProviderPartition;
import com.selsaren.pivot.cube.provider.partition.impl.PartitionedAggregateProviderBase;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreSelectionSession;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.ConstantPartitioning;
import com.selsaren.store.part.impl.PartitioningUtil;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;
import com.selsaren.trove.impl.QIntSet;
import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.impl.TableBuilder;
import com.syvirel.biz.pivot.contribution.IGlobalContributionHolder;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IBitmapSubCubeFilterNode;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.SubCubeFilterNode;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.source.IActivePivotSchemaSelectionMapping;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.TIntCollection;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.procedure.TObjectIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extension of the partitioned aggregate provider for the bitmap case, that handles sub partitioning.
 */
public class BitmapPartitionedAggregateProviderBase extends PartitionedAggregateProviderBase {

	
	/** Serial Version UID */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Name of the property about logging incompatible thread pools between bitmap partitions
	 * and base store partitions.
	 */
	public static final String LOG_INCOMPATIBLE_POOLS_PROPERTY = "logIncompatiblePools";

	/** Creates supported subcube nodes */
	protected final SubCubeFilterNode.SubCubeNodeFactory<IBitmapSubCubeFilterNode> subCubeNodeFactory;

	/** 
	 * Is used to get the target partitionId of a partitioning id.
	 */
	protected final PartitioningUtil.SubPartitioningFunction subPartitioning;
	
	/**
	 * Constructor.
	 * 
	 * @param mapping
	 * @param mvHierarchies
	 * @param definition
	 * @param baseStorePartitioning used when the store is not created yet; in this case {@link #datastoreSession} is <code>null</code>
	 * @param baseStoreSelectedFields used when the store is not created yet; in this case {@link #datastoreSession} is <code>null</code>
	 */
	public BitmapPartitionedAggregateProviderBase(
			IHierarchicalMapping mapping, 
			List<? extends IMultiVersionHierarchy> mvHierarchies,
			IAggregateProviderDefinition definition,
			IPartitioning baseStorePartitioning,
			TIntCollection baseStoreSelectedFields) {
		// Measures and session are passed as null, so datastoreSession stays null on this path and
		// anything reading it, such as getNumaConfiguration, cannot be used.
		super(mapping, mvHierarchies, definition, null, null);
		
		// The factory is the plugin registered under the key "BITMAP"; the cast to the bitmap node
		// type is unchecked.
		subCubeNodeFactory = (SubCubeFilterNode.SubCubeNodeFactory<IBitmapSubCubeFilterNode>) Registry.getPlugin(SubCubeFilterNode.SubCubeNodeFactory.class).valueOf("BITMAP");
		// Uses the overload that intersects the given partitioning fields with the selected field
		// indices, since no store metadata is reachable yet.
		subPartitioning = createSubPartitioning(baseStorePartitioning, baseStoreSelectedFields);
	}

	/**
	 * Constructor.
	 * 
	 * @param mapping
	 * @param mvHierarchies
	 * @param definition
	 * @param measures
	 * @param datastoreSession
	 */
	public BitmapPartitionedAggregateProviderBase(
			IHierarchicalMapping mapping, 
			List<? extends IMultiVersionHierarchy> mvHierarchies,
			IAggregateProviderDefinition definition,
			Collection<String> measures,
			IFilteredDatastoreSelectionSession datastoreSession) {
		super(mapping, mvHierarchies, definition, measures, datastoreSession);
		
		subCubeNodeFactory = (SubCubeFilterNode.SubCubeNodeFactory<IBitmapSubCubeFilterNode>) Registry.getPlugin(SubCubeFilterNode.SubCubeNodeFactory.class).valueOf("BITMAP");
		
		// With a session, the common fields are found by resolving each accessor of the mapping to
		// a base store field index.
		if (datastoreSession != null) {
			this.subPartitioning = createSubPartitioning(mapping, datastoreSession);	
		} else {
			// Test path
			final Object fromTest = definition.getProperties() == null ? null : definition.getProperties().get(TEST_SUB_PARTITIONING_PROPERTY_NAME);
			// Without a session, a function stored in the definition properties under
			// TEST_SUB_PARTITIONING_PROPERTY_NAME is used; if it is not a SubPartitioningFunction
			// the cast throws ClassCastException. If it is absent, ConstantPartitioning.INSTANCE
			// with an empty field array is used.
			this.subPartitioning = fromTest != null ? (PartitioningUtil.SubPartitioningFunction) fromTest : 
				new PartitioningUtil.SubPartitioningFunction(ConstantPartitioning.INSTANCE, new int[0]);
		}
		
	}

	/**
	 * @param mapping
	 * @param datastoreSession
	 * @return the sub partitioning
	 */
	protected PartitioningUtil.SubPartitioningFunction createSubPartitioning(
			IHierarchicalMapping mapping,
			IDatastoreSelectionSession datastoreSession) {
		// The fact source is cast to ISelection; its base store name is the key for the store
		// metadata looked up next.
		final String baseStoreId = ((ISelection) datastoreSession.getSelectionMapping().getFactSource()).getBaseStore();
		final IStoreMetadata baseStoreMetadata = datastoreSession.getDatastore().getSchemaMetadata().getStoreMetadata(baseStoreId);
		final IByteRecordFormat baseStoreRecordFormat = baseStoreMetadata.getStoreFormat().getRecordFormat();
		final IPartitioning baseStorePartitioning = baseStoreMetadata.getPartitioning();
		// Indices of the base store fields its partitioning is built on, kept as a set so the
		// membership test below is a lookup.
		final TIntSet partitioningFields = new QIntSet(baseStorePartitioning.getPartitioningFields(), -1);
		final Map<String, String> fieldNameToExpressionMap = datastoreSession.getFieldExpressions();
		
		final TIntSet commonFields = new TIntHashSet();
		// Each accessor name is turned into its datastore expression, then into a base store field
		// index. A field counts only if the index is non-negative and it is a partitioning field.
		// Example: the store is partitioned on fields 2 and 5, and the accessors resolve to fields
		// 2 and 3 plus one reference path that is not a base store field; commonFields ends as
		// {2}.
		for (IProperty accessor : mapping.getAccessors()) {
			final String name = accessor.getName();
			final String fieldNameInDatastore = fieldNameToExpressionMap.get(name);	
			// if this is a reference, field name is RefStore/refField
			final int idx = baseStoreRecordFormat.getFieldIndex(fieldNameInDatastore);
			if (idx >= 0 && partitioningFields.contains(idx)) {
				commonFields.add(idx);
			}
		}
		
		// The function keeps the base partitioning but only the common fields, so provider
		// partitions group together the store partitions that differ only on fields the provider
		// does not see.
		return new PartitioningUtil.SubPartitioningFunction(baseStorePartitioning, commonFields.toArray());
	}

	/**
	 * @param baseStorePartitioning
	 * @param baseStoreSelectedFields
	 * @return the function
	 */
	protected PartitioningUtil.SubPartitioningFunction createSubPartitioning(
			IPartitioning baseStorePartitioning,
			TIntCollection baseStoreSelectedFields) {
		// Same intersection as the session-based overload, done directly on indices. Example:
		// partitioning fields {2, 5} retained against selected {1, 2} gives {2}.
		final TIntSet commonFields = new QIntSet(baseStorePartitioning.getPartitioningFields(), -1);
		commonFields.retainAll(baseStoreSelectedFields);
		return new PartitioningUtil.SubPartitioningFunction(baseStorePartitioning, commonFields.toArray());
	}

	@Override
	public IPartitioning getPartitioning() {
		// The provider reports the child partitioning produced by the function, not the base
		// store's own partitioning.
		return this.subPartitioning.getChildPartitioning();
	}
	
	/**
	 * Builds a text table with one row for each existing base store partition that has a matching
	 * provider partition. Its columns are the store partition, the provider partition, that
	 * partition's pool id, and one NUMA column per store reached from the base store. It reads
	 * datastoreSession, so it needs the session-based constructor.
	 */
	public String getNumaConfiguration(final int poolsCount) {
		final String baseStoreName = ((ISelection) datastoreSession.getSelectionMapping().getFactSource()).getBaseStore();
		final IStoreVersion baseStore = (IStoreVersion) datastoreSession.getDatastore().getMostRecentVersion().getSchema().getStore(baseStoreName);
		final IDatastoreSchemaMetadata schemaMetadata = datastoreSession.getDatastore().getSchemaMetadata();
		
		final TObjectIntMap<String> stores = new TObjectIntHashMap<>();
		final String[] fieldExpressionPerCoordinate = JustInTimeAggregateProviderBase.buildFieldExpressionPerCoordinate(this.datastoreSession, this.mapping);
		// Columns 0 to 2 are fixed, so the pre-increment gives the base store column 3. Each newly
		// seen store takes the next column: with two distinct referenced stores, they get columns
		// 4 and 5.
		int s = 2; // first columns: base store partition, bitmap partition and bitmap NUMA
		stores.put(baseStoreName, ++s);

		for (final String expr : fieldExpressionPerCoordinate) {
			if (expr != null) {
				// A coordinate expression is a "/"-separated path starting at the base store. It
				// resolves to the store holding the field, and a store reached by several paths
				// keeps its first column.
				final String st = SchemaHelper.getStoreMetadata(schemaMetadata, baseStoreName, expr.split("/")).getName();
				if (!stores.containsKey(st)) {
					stores.put(st, ++s);
				}
			}
		}
		
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final TableBuilder tb = new TableBuilder(out);
		// Three fixed columns plus one per store; in the example above 3 + 3 = 6.
		final int numCols = stores.size() + 3;
		final Object[] colNames = new String[numCols];
		colNames[0] = baseStoreName + " partititon";
		colNames[1] = "Bitmap partition";
		colNames[2] = "Bitmap NUMA";
		
		final int[] width = new int[numCols];
		// Every column gets the same width of 20.
		Arrays.fill(width, 20);
		
		tb.startTable(width);
		
		
		// Writes each store's header at the column index recorded for it, filling the slots after
		// the three fixed headers.
		stores.forEachEntry(new TObjectIntProcedure<String>() {
			@Override
			public boolean execute(String store, int pos) {
				colNames[pos] = store + " NUMA";
				return true;
			}
		});
		
		// the index of each store (name) is maintained in the array
		tb.addCells(ITableBuilder.Orientation.CENTER, colNames);
		tb.addLineSeparator();
		
		final Object[] cells = new Object[numCols];
		// Partition ids are scanned up to the maximum inclusive; ids with no partition are
		// skipped.
		for (int p = 0; p <= baseStore.getMaxPartitionId(); p++) {
			final IStorePartitionView partition = (IStorePartitionView) baseStore.getPartition(p);
			if (partition != null) {
				// The row array is reused, so it is cleared first; stores not reachable from this
				// partition leave their cell null.
				Arrays.fill(cells, null);
				// Maps store partition p to its provider partition; a row is only printed when
				// that provider partition exists.
				final int targetPartitionId = this.subPartitioning.getSubPartitionId(p);
				final AggregateProviderPartition targetPartition = partitions.get(targetPartitionId); 
				
				if (targetPartition != null) {
					cells[0] = p;
					cells[1] = targetPartitionId;
					cells[2] = targetPartition.getThreadPool().getPoolId();
					getNumaNodes(cells, partition, stores, poolsCount);
					tb.addCells(ITableBuilder.Orientation.RIGHT, cells);
				}
			}
		}
		// Prints into the in-memory stream, which is then decoded with the platform default
		// charset.
		tb.endTableAndPrint();
		return out.toString();
	}
	
	/**
	 * sets for all the targets refs, the numa number in the array
	 * 
	 * @param storeNuma
	 * @param storePartition
	 * @param selectedStores
	 * @param poolsCount
	 */
	protected void getNumaNodes(final Object[] storeNuma, final IStorePartitionView storePartition, final TObjectIntMap<String> selectedStores, final int poolsCount) {

		// Recursive walk: fills this partition's store column if the store is selected, then
		// visits every reference target, so one call covers the whole reference graph reachable
		// from a base store partition.
		final String storeName = storePartition.getStore().getMetadata().getName();

		if (selectedStores.containsKey(storeName)) {
			// map the NUMA node onto the available pools
			final int numa = storePartition.getStore().getMetadata().getNumaSelector().getNumaNode(storePartition.getPartitionId()) % poolsCount;
			final int pos = selectedStores.get(storeName);
			// When a store is reached by several reference paths, each path must yield the same
			// node value.
			assert storeNuma[pos] == null || storeNuma[pos].equals(numa);
			storeNuma[pos] = numa;
		}

		for (int i = 0; i < storePartition.getReferenceCount(); i++) {
			final IStorePartitionView target = storePartition.getConcreteReference(i).getTargetPartition();
			getNumaNodes(storeNuma, target, selectedStores, poolsCount);
		}
	}

	@Override
	public IPair<Integer, Integer> getTargetPartitionId(IGlobalContributionHolder contributions) {
		// Left is the provider partition that receives the contribution; right is the original
		// store partition, which BitmapCreatePartition reads to choose a thread pool.
		final int originalPartitionId = contributions.getPartitionId();
		final int targetPartitionId = subPartitioning.getSubPartitionId(originalPartitionId);
		
		return new Pair<>(targetPartitionId, originalPartitionId);
	}
	

	@Override
	public boolean isPartitionedByValue(int baseStoreField) {
		return subPartitioning.isPartitionedByValue(baseStoreField);
	}

	@Override
	protected PartitionedAggregateProviderBase.ICreationPartition getCreatePartitionTask(
			IPair<Integer, Integer> targetPartition,
			IEpoch initialEpoch) {
		// Partition creation uses the bitmap task, whose only difference is the thread pool
		// choice.
		return new BitmapCreatePartition(targetPartition, initialEpoch);
	}
	
	/**
	 * @param selectionMapping
	 * @return the map from field name backed by the aggregate provider, to their expressions in the datastore
	 */
	protected static Map<String, String> buildFieldNameToExpression(final IActivePivotSchemaSelectionMapping selectionMapping) {
		// Keys are selection field names and values their expressions; a repeated name keeps the
		// last expression.
		final Map<String, String> expressionToName = new HashMap<>();
		for (ISelectionField sf : ((ISelection) selectionMapping.getFactSource()).getFields()) {
			expressionToName.put(sf.getName(), sf.getExpression());
		}
		return expressionToName;
	}
	
	/**
	 * task to create one partition: differ from super class in thread pool selection
	 * 
	 */
	protected class BitmapCreatePartition extends CreatePartition {
		/** Serial version UID */
		private static final long serialVersionUID = 1L;

		protected BitmapCreatePartition(IPair<Integer, Integer> targetPartition, IEpoch initialEpoch) {
			super(targetPartition, initialEpoch);
		}

		@Override
		protected IMixedWorkloadPool getThreadPool(IPair<Integer, Integer> targetPartition) {
			// The pool is chosen by the original store partition id. With a session it is the
			// session's pool for that partition. Otherwise it is spread over the QFS pools by
			// modulo; for example store partition 5 with 4 pools uses pool 1.
			if (BitmapPartitionedAggregateProviderBase.this.datastoreSession != null) {
				return BitmapPartitionedAggregateProviderBase.this.datastoreSession.getPartitionThreadPool(targetPartition.getRight());
			} else {
				return QFSPools.getMixedWorkloadPool(targetPartition.getRight() % QFSPools.getPoolCount());
			}
		}
	}
	
	/**
	 * Name of the property in the {@link IAggregateProviderDefinition} to test sub partitioning
	 */
	public static final String TEST_SUB_PARTITIONING_PROPERTY_NAME = "subPartitioning";


}
