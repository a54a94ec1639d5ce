package com.syvirel.biz.pivot.impl;

import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.impl.GlobalMultipleAggregateProviderVersion;
import com.selsaren.plan.ITransactionContent;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreSelectionSession;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.PartitioningUtil.SubPartitioningFunction;
import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.impl.ATransactionPublishingScheduler;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.trove.impl.QIntObjectMap;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.ordering.impl.ReverseOrderComparator;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.procedure.TIntProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A publisher specialized in {@link MultiVersionActivePivot} transactions.
 * <p>
 * The selection fetching plan is defined by automatically matching the {@link IPartitioning} of the different fields found
 * in the {@link IDatastoreSelectionSession#getSelection()}.
 */
public class ActivePivotSchemaDynamicTransactionPublisher extends ATransactionPublishingScheduler {

	/** The fetching planner */
	protected final FetchingPlanner planner;

	/**
	 * Constructor.
	 * 
	 * @param schema the {@link IActivePivotSchema} targeted by this scheduler. Not allowed to be
	 * 			     <code>null</code>
	 * 
	 * @throws QuartetRuntimeException with code EXC_NULL_SCHEMA if schema is <code>null</code>
	 */
	public ActivePivotSchemaDynamicTransactionPublisher(
			IActivePivotSchema schema
			) {

		// Fails with EXC_NULL_SCHEMA before any field is set when the schema is null, because the
		// planner is built here and not lazily.
		planner = createPlanner(schema);
	}

	/**
	 * Returns one group of partition ids per query to fire for this transaction's selection.
	 */
	public Collection<TIntList> scheduleFetching(ITransactionContent content) {

		return planner.planFetching(content);
	}


	/**
	 * @return {@link FetchingPlanner} encapsulation of the planning logic.
	 */
	protected FetchingPlanner createPlanner(
			IActivePivotSchema schema) {

		// Checked first, since every later step reads the datastore session from the schema.
		if(schema == null) {
			throw new QuartetRuntimeException("activepivot-core", "EXC_NULL_SCHEMA", new Object[0]);
		}

		// Extract the datastore base selection from the schema
		IDatastoreSelectionSession session = schema.getDatastoreSession();
		// The fact source selection is the only one planned from the combined pivot and store
		// partitionings.
		int baseSelectionId = extractBaseSelectionId(session);

		// extracting the target parallelism for the datastore (e.g. how much fetching jobs to create)
		int targetParallelism = QFSPools.commonPool().getParallelism();

		// retrieving the datastore selections and the relevant datastore
		IDatastoreSchemaMetadata metadata = session.getDatastore().getSchemaMetadata();
		ICompositeSelection compositeSelection = session.getSelection();

		ISelection baseSelection = compositeSelection.getSelections().get(baseSelectionId);
		IPartitioning partitioning = metadata.getStoreMetadata(baseSelection.getBaseStore()).getPartitioning();

		int[] baseStorePartitioningFields = partitioning.getPartitioningFields();
		// Each non-distributed BITMAP provider adds its partitioning, even when two providers
		// share one, so a field used by many providers counts many times.
		List<IPartitioning> providersPartitionings = extractAvailableProvidersPartitionings(baseSelectionId, schema, metadata);
		TIntObjectMap<SubPartitioningFunction> otherSelectionsPartitioning = extractOtherSelectionsPartitionings(baseSelectionId, compositeSelection, metadata);

		// Generating a matcher to locate the ActivePivot best available partitioning inside the base selection one
		SortedByFrequencySet sortedFields = new SortedByFrequencySet(baseStorePartitioningFields.length);
		// Base store fields count once each. Provider fields add to their frequency, so fields the
		// providers agree on come first.
		sortedFields.putAllValues(baseStorePartitioningFields);

		for(IPartitioning partition : providersPartitionings) {
			sortedFields.putAllValues(partition.getPartitioningFields());
		}

		List<SubPartitioningFunction> tempActivePivotPartionings = new ArrayList<>(baseStorePartitioningFields.length);
		TIntArrayList fields = new TIntArrayList(baseStorePartitioningFields.length);
		Iterator<Integer> fieldsIterator = sortedFields.getSortedIterator();

		// Builds growing prefixes in frequency order. With base fields {3,5} and one provider on
		// {5}, the counts are 5:2 and 3:1, which gives [5] and then [5,3]. Longer prefixes come
		// later, so later entries are finer.
		while (fieldsIterator.hasNext()) {
			fields.add(fieldsIterator.next());
			tempActivePivotPartionings.add(new SubPartitioningFunction(partitioning, fields.toArray()));
		}
		// Keeps the list non-empty. The base branch of planFetching needs at least one candidate,
		// or current stays null.
		if (tempActivePivotPartionings.isEmpty()) { // no partitioning field: sub-partitioning on no field at all
			tempActivePivotPartionings.add(new SubPartitioningFunction(partitioning, fields.toArray()));
		}

		List<SubPartitioningFunction> activePivotPartitionings = filterAvailableActivePivotPartitionings(targetParallelism, tempActivePivotPartionings);

		// generating the associated planner
		return new FetchingPlanner(baseSelectionId, targetParallelism, activePivotPartitionings, otherSelectionsPartitioning);
	}

	/**
	 * @return The base selection id, the one acting as the partitioning source for this scheduler
	 */
	protected int extractBaseSelectionId(IDatastoreSelectionSession datastoreSession) {

		return datastoreSession.getSelectionMapping().getFactSourceIndex();
	}

	/**
	 * Extracts the list of available {@link IPartitioning} inside the
	 * {@link IGlobalAggregateProviderVersion} of the non-distributed pivots of the {@link IActivePivotSchema}.
	 * 
	 * @return The list of the available partitionings extracted from the schema
	 */
	protected List<IPartitioning> extractAvailableProvidersPartitionings(
			final int baseSelectionId,
			IActivePivotSchema schema,
			IDatastoreSchemaMetadata metadata) {

		//the partitionings present in the associated pivots in input
		List<IPartitioning> partitionings = new ArrayList<>();

		final Collection<String> pivotIds = schema.getPivotIds();

		for (String pivotId : pivotIds) {

			IMultiVersionActivePivot pivot = schema.retrieveActivePivot(pivotId);

			// Distributed pivots are ignored
			if (pivot.isDistributed()) {
	            continue;
            }

			IGlobalAggregateProviderVersion provider = (pivot.getMostRecentVersion()).getAggregateProvider();

			// A MULTI provider is cast to the multiple-provider version. Only its BITMAP
			// underlying provider and BITMAP partial delegates contribute partitionings.
			if (provider.getType().equals("MULTI")) {
				GlobalMultipleAggregateProviderVersion multiProvider = (GlobalMultipleAggregateProviderVersion) provider;
				// the underlying provider is the "global" one
				IGlobalAggregateProviderVersion underlyingProvider = multiProvider.getUnderlyingProvider();
				if (underlyingProvider.getType().equals("BITMAP")) {
					partitionings.add(underlyingProvider.getPartitioning());
				}

				List<? extends IPartialAggregateProvider> partials = multiProvider.getPartialProviders();
				for(IPartialAggregateProvider prov : partials) {
					// the delegate is one of the chunks of the cube
					IMultiVersionGlobalAggregateProvider delegate = prov.getDelegate();
					if(delegate.getType().equals("BITMAP")) {
						partitionings.add(delegate.getMostRecentVersion().getPartitioning());
					}
				}
			}
			else if (provider.getType().equals("BITMAP")) {
				partitionings.add(provider.getPartitioning());
			}
		}
		return partitionings;
	}

	/**
	 * @return A map of (selection id -> associated partitioning) for all other selections (except for the base one)
	 */
	protected TIntObjectMap<SubPartitioningFunction> extractOtherSelectionsPartitionings(
			final int baseSelectionId,
			ICompositeSelection compositeSelection,
			IDatastoreSchemaMetadata schemaMetaData) {

		TIntObjectMap<SubPartitioningFunction> partitioningPerSelection = new QIntObjectMap<>(-1);
		final List<ISelection> availableSelections = compositeSelection.getSelections();

		for(int i = 0;i < availableSelections.size(); i++) {
			// The base selection and null slots are skipped, so they have no entry in the map. A
			// non-base transaction on such an id fails later in planFetching.
			if(i != baseSelectionId) {
				ISelection selection = availableSelections.get(i);
				if(selection != null) {
					String selectionbaseStore = selection.getBaseStore();
					IPartitioning selectionPartitioning = schemaMetaData.getStoreMetadata(selectionbaseStore).getPartitioning();
					if(selectionPartitioning == null) {
						throw new QuartetRuntimeException("activepivot-core", "EXC_MISSING_PARTITIONING", new Object[] {selectionbaseStore });
					}
					// Uses all the fields of the selection's own store partitioning. This is the
					// only candidate for that selection.
					SubPartitioningFunction schemaAwarePartition = new SubPartitioningFunction(selectionPartitioning, selectionPartitioning.getPartitioningFields());
					partitioningPerSelection.put(i, schemaAwarePartition);
				}
			}
		}
		return partitioningPerSelection;
	}
	
	/**
	 * @return a subList from the list of available partitionings as input, containing only
	 * 							the ones useful for optimal fetching in this context.
	 * 
	 * Keeps all the partitionings whose cardinality is not strictly between 0 and the target parallelism
	 * (for the fetching pool). Among the ones with a cardinality strictly between 0 and the target parallelism,
	 * only the one with the highest cardinality is kept.
	 * 
	 * When no partitioning has a cardinality strictly between 0 and the target parallelism,
	 * the available partitionings are returned as they are.
	 * 
	 * @param targetParallelism the fetching parallelism to target
	 * @param availablePartitionings available partitionings to filter.
	 */
	protected List<SubPartitioningFunction> filterAvailableActivePivotPartitionings(int targetParallelism, List<SubPartitioningFunction> availablePartitionings) {
		Set<Integer> validIndexes = new TreeSet<>();
		// The reverse comparator puts the highest cardinality first. Equal cardinalities overwrite
		// each other, so the last index with that cardinality wins.
		TreeMap<Integer, Integer> toCheckIndexesPerCardinality = new TreeMap<>(new ReverseOrderComparator());

		for(int i = 0;i < availablePartitionings.size();i++) {
			SubPartitioningFunction apPart = availablePartitionings.get(i);
			int cardinality = apPart.getChildPartitioning().getCardinality();
			// Example with target 8 and cardinalities 2, 4, 16: 2 and 4 are candidates and only 4
			// is kept, so the result is the entries for 4 and 16.
			if(cardinality > 0 && cardinality < targetParallelism) {
				toCheckIndexesPerCardinality.put(cardinality, i);
			}
			else {
				validIndexes.add(i);
			}
		}

		if(toCheckIndexesPerCardinality.isEmpty()) {
			// Returns the input list itself rather than a copy.
			return availablePartitionings;
		}
		Integer indexToKeep = toCheckIndexesPerCardinality.values().iterator().next();
		// adding the one to keep with the highest cardinality below the target parallelism
		validIndexes.add(indexToKeep);

		// now getting the actual subsets
		List<SubPartitioningFunction> result = new ArrayList<>(validIndexes.size());
		// The TreeSet iterates indexes in ascending order, so the result keeps the input's
		// coarse-to-fine preference order.
		for(Integer validIndex : validIndexes) {
			result.add(availablePartitionings.get(validIndex));
		}
		return result;
	}

	/**
	 * Planner class, used to encapsulate the logic related to the used fetching planning job.
	 * 
	 * @see FetchingPlanner#planFetching(ITransactionContent)
	 */
	protected static class FetchingPlanner {

		/** Selection Id of the base selection, the one used as the base repartitioning selection source */
		protected final int baseSelectionId;

		/** The target parallelism (usually the common pool), i.e. the minimal number of datastore tasks wet want */
		protected final int targetParallelism;

		/** The candidate partitionings of the fetching plan, in order of a decreasing preference */
		protected final List<SubPartitioningFunction> baseSelectionPartitionings;

		/**
		 * The partitioning of all other selections, used to plan the fetching of transactions
		 * on the non-base selections.
		 */
		protected final TIntObjectMap<SubPartitioningFunction> otherSelectionsPartitionings;

		public FetchingPlanner(int baseSelectionId,
				int targetParallelism,
				List<SubPartitioningFunction> baseSelectionPartitionings,
				TIntObjectMap<SubPartitioningFunction> otherSelectionsPartitionings) {

			this.baseSelectionId = baseSelectionId;
			this.targetParallelism = targetParallelism;
			this.baseSelectionPartitionings = baseSelectionPartitionings;
			this.otherSelectionsPartitionings = otherSelectionsPartitionings;
		}

		/**
		 * Plan the fetching of a transaction content.
		 * <p>
		 * If the transaction makes contributions on the base selection,
		 * then the planning is based on the best available sub-partitioning strategy as built by this scheduler. That is, it tries to
		 * get a number of groups close to the defined {@link FetchingPlanner#targetParallelism}
		 * <p>
		 * If the transaction makes contributions on another selection, then it is scheduled based on the {@link SubPartitioningFunction}
		 * of that selection. There can be only one sub-partitioning function per non-base selection,
		 * so no other solution is checked.
		 * 
		 * @return The target ordered set of partition ids, one by query to fire.
		 */
		public Collection<TIntList> planFetching(ITransactionContent content) {

			int contentSelectionId = content.getSelectionId();

			if(contentSelectionId == baseSelectionId) {
				Collection<TIntList> previous = null;
				Collection<TIntList> current = null;

				// Stops at the first partitioning that yields at least targetParallelism groups.
				// previous then always holds fewer groups than the target.
				for(SubPartitioningFunction partitioning : baseSelectionPartitionings) {
					previous = current;
					current = planFetching(partitioning, content);
					if(current.size() >= targetParallelism) {
						break;
					}
				}
				// previousDistance is how far previous falls short of the target. MAX_VALUE when
				// the first candidate already reached the target, so current is then always
				// chosen.
				int previousDistance = previous == null ? Integer.MAX_VALUE : targetParallelism - previous.size();
				int currentDistance = current.size() - targetParallelism;
				// Also reached when no candidate ever reached the target: the finest plan tried is
				// used.
				if(currentDistance <= 0) { // the current plan does not exceed the target
					return current;
				}
				// the current plan exceeds the target: a certain amount of unbalance is tolerated
				// before falling back on the previous plan
				else {
					// Integer division, so a target of 1 gives a margin of 0. Example with target
					// 8: previous has 5 groups and current has 16. The distances are 3 and 8 and
					// the margin is 4, so previous is returned.
					int acceptableErrorMargin = targetParallelism / 2;
					if(currentDistance > acceptableErrorMargin) {
						if(previousDistance > acceptableErrorMargin) {
							return current;
						}
						else {
							return previous;
						}
					}
					else {
						return current;
					}
				}
			}
			else {// retrieving the selection function
				// the function is assumed perfectly matching the actual selection partitioning,
				// and is also assumed unique for every non-base selection
				SubPartitioningFunction targetPartitioning = otherSelectionsPartitionings.get(contentSelectionId);
				// Fails with the requested id and the known ids when the selection has no
				// partitioning entry.
				if(targetPartitioning == null) {
					throw new QuartetRuntimeException("activepivot-core", "EXC_MISSING_SELECTION_PARTITIONING", new Object[] {contentSelectionId, otherSelectionsPartitionings.keySet()});
				}
				// else: grouping the partitions by ids.
				return planFetching(targetPartitioning, content);
			}
		}

		/**
		 * Method used to plan the fetching according to a single partitioning,
		 * i.e.split partition ids from a transaction {@link ITransactionContent}
		 * according to the given {@link SubPartitioningFunction}.
		 */
		protected Collection<TIntList> planFetching(SubPartitioningFunction partitioning, ITransactionContent content) {
			TIntObjectMap<TIntList> res = new QIntObjectMap<>(-1);

			// Empty content yields an empty collection. Ids keep the iteration order within each
			// group, and there is one group per distinct sub-partition id.
			content.getAvailablePartitionIds().forEach(new TIntProcedure() {
				public boolean execute(int value) {
					int target = partitioning.getSubPartitionId(value);
					TIntList resList = res.get(target);
					if(resList == null) {
						resList = new TIntArrayList();
						res.put(target, resList);
					}
					resList.add(value);
					return true;
				}

			});

			return res.valueCollection();
		}

	}


	/** Utility Set which counts the frequency of the values put in it before giving them in order of
	 * frequency.
	 * The used {@link Comparator} sorts by decreasing frequency, then by increasing value.
	 */
	protected static class SortedByFrequencySet {

		/** The internal frequency filtering map */
		protected final TIntIntMap frequencyByValue;

		/** The sorted set, scrap the un-necessary doublons */
		protected final TreeSet<Integer> sortedSet;

		/** Prevent adding new values to this set once iteration has started */
		protected boolean allowNewValues = true;

		/**
		 * size is only the initial map capacity.
		 */
		public SortedByFrequencySet(int size) {
			frequencyByValue = new QIntIntHashMap(size);
			sortedSet = new TreeSet<>(new Comparator<Integer>() {

				@Override
				public int compare(Integer o1, Integer o2) {
					// Equal values compare as 0 so duplicates collapse. Otherwise the order is by
					// decreasing frequency, then by increasing value.
					int initialComparison = Integer.compare(o1, o2);
					if(initialComparison == 0) {
						return initialComparison;
					}
					// The comparator reads live frequencies. They must not change once values are
					// in the TreeSet, or its ordering breaks; hence the freeze in
					// getSortedIterator.
					int frequency1 = frequencyByValue.get(o1);
					int frequency2 = frequencyByValue.get(o2);
					int tempResult = - Integer.compare(frequency1, frequency2);
					if(tempResult != 0) {
						return tempResult;
					}
					return initialComparison;
				}
				
			});
		}

		public Iterator<Integer> getSortedIterator() {
			// Freezes the counts before filling the sorted set. Any later putValue throws
			// EXC_CANNOT_ADD_VALUES. Calling this again re-adds the same keys, which the set
			// deduplicates.
			allowNewValues = false;
			frequencyByValue.forEachKey(new TIntProcedure() {

				public boolean execute(int value) {
					sortedSet.add(value);
					return true;
				}
				
			});
			return sortedSet.iterator();
		}

		public void putValue(int value) {
			if(allowNewValues) {
				// Clamped to 0 so that the first put of a value stores 1, even if the map reports
				// a negative value for absent keys.
				int frequency = Math.max(frequencyByValue.get(value), 0);
				frequencyByValue.put(value, ++frequency);
			}
			else {
				throw new QuartetRuntimeException("activepivot-core", "EXC_CANNOT_ADD_VALUES", new Object[0]);
			}
		}

		/**
		 * putting all items from a sorted or unsorted array to the set
		 * 
		 * @param values The values to add to the counter/set
		 */
		public void putAllValues(int[] values) {

			for(int value : values) {
				putValue(value);
			}
		}

	}

}
