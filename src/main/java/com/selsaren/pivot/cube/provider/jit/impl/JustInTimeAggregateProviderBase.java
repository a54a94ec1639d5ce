package com.selsaren.pivot.cube.provider.jit.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.impl.AAggregateProviderBase;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IFieldInformation;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.IPartitionAware;
import com.syvirel.biz.pivot.cube.provider.impl.JustInTimeSubCubeFilterNode;
import com.syvirel.biz.pivot.cube.provider.impl.SubCubeFilterNode;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.LocationSet;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.source.IActivePivotSchemaSelectionMapping;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Base implementation of the Just-In-Time aggregate provider. JIT Aggregated
 * Measure providers do not store aggregates, they compute them on the fly.
 */
public class JustInTimeAggregateProviderBase extends AAggregateProviderBase implements IPartitionAware {

	/** Serial Version UID */
	private static final long serialVersionUID = -1280692253964878351L;

	/** Aggregate provider plugin type */
	public static final String PLUGIN_TYPE = "JUST_IN_TIME";

	/** Sub {@link SubCubeFilterNode}s factory  */
	@SuppressWarnings("unchecked")
	public static final SubCubeFilterNode.SubCubeNodeFactory<JustInTimeSubCubeFilterNode> SUBCUBE_NODE_FACTORY =
			(SubCubeFilterNode.SubCubeNodeFactory<JustInTimeSubCubeFilterNode>) Registry.getPlugin(SubCubeFilterNode.SubCubeNodeFactory.class).valueOf(PLUGIN_TYPE);

	/** The datastore from which the contributions are computed */
	protected final IFilteredDatastoreSelectionSession datastore;

	/** The Condition that must be satisfied by all entries of the datastore */
	protected final ICondition datastoreFilter;

	/** For each coordinate, the name of its field in the datastore */
	protected final String[] fieldExpressionPerCoordinate;

	/** The datastore dictionaries */
	protected Map<String, IDictionary<Object>> fieldDictionaries;

	/** Expression to name of the fields of the datastore */
	protected final Map<String, String> fieldExpressionToName; 

	/** The id of the base store of the selection */
	protected final int storeId;

	/** The id of the partition associated to the provider */
	protected int partitionId;

	/**
	 * Keep this order: later steps use the session fields, and the store id is read from the
	 * datastore assigned just above.
	 */
	public JustInTimeAggregateProviderBase(IHierarchicalMapping mapping, List<? extends IMultiVersionHierarchy> mvHierarchies, Collection<String> measures, Properties properties, IFilteredDatastoreSelectionSession datastoreSession) {
		super(mapping, mvHierarchies, properties);
		this.datastore = datastoreSession;
		// Prepare the sub-condition to filter table if necessary (contains optimizations).
		this.datastoreFilter = JustInTimeConditions.compileCondition(datastoreSession.getCondition(), datastoreSession.getFieldExpressions());
		this.fieldDictionaries = datastoreSession.getFieldDictionaries();
		this.fieldExpressionPerCoordinate = buildFieldExpressionPerCoordinate(datastoreSession, mapping);

		// Create expression to name mapping
		this.fieldExpressionToName = buildFieldExpressionToName(datastoreSession.getSelectionMapping());

		// The fact source must be an ISelection, or this cast fails. Its base store fixes the
		// store id that getAvailableLocations uses to reach its partition.
		this.storeId = datastore.getDatastore().getSchemaMetadata().getStoreId(((ISelection) datastoreSession.getSelectionMapping().getFactSource()).getBaseStore());
	}

	@Override
	protected List<IAggregatedMeasure<?, ?>> getAggregatedMeasureList() {
		// The super list is edited in place, so it must be modifiable.
		final List<IAggregatedMeasure<?, ?>> measures = super.getAggregatedMeasureList();

		final Iterator<IAggregatedMeasure<?, ?>> it = measures.iterator();
		while (it.hasNext()) {
			final IAggregatedMeasure<?, ?> measure = it.next();
			// Update timestamp is a pseudo measure that is not computed by a JIT provider.
			if ("update.TIMESTAMP".equals(measure.getName())) {
				// Removing through the iterator avoids a ConcurrentModificationException during
				// the loop.
				it.remove();
			}
		}
		return measures;
	}

	public SubCubeFilterNode.SubCubeNodeFactory<JustInTimeSubCubeFilterNode> getSubCubeNodeFactory() {
		return SUBCUBE_NODE_FACTORY;
	}

	@Override
	public void setPartitionId(int partitionId) {
		// The partition id is only used to pick a store partition of the datastore, so setting it
		// without a datastore is rejected.
		if (this.datastore == null) {
			throw new QuartetRuntimeException("The data store cannot be null");
		}
		this.partitionId = partitionId;
	}

	public IFilteredDatastoreSelectionSession getDatastore() {
		return datastore;
	}

	/**
	 * Build a map of store fields to column names
	 * 
	 * @param selectionMapping {@link IActivePivotSchemaSelectionMapping}
	 * @return map of store fields to column names
	 */
	protected static Map<String, String> buildFieldExpressionToName(IActivePivotSchemaSelectionMapping selectionMapping){
		final Map<String, String> expressionToName = new HashMap<>();
		for(ISelectionField sf: ((ISelection)selectionMapping.getFactSource()).getFields()){
			// If two selection fields share an expression, the last one put wins.
			expressionToName.put(sf.getExpression(), sf.getName());
		}
		return expressionToName;
	}

	/**
	 * Precompute for each coordinate its field expression in the datastore
	 *
	 */
	public static String[] buildFieldExpressionPerCoordinate(IFieldInformation datastoreSession, IHierarchicalMapping mapping) {
		// Mapping hierarchy 0 is skipped, so mapping hierarchy d matches location hierarchy d - 1,
		// as in toCondition. Coordinates of levels that cannot be in the provider stay null. So
		// does any level whose field has no expression in the session.
		final Map<String, String> fieldExpressions = datastoreSession.getFieldExpressions();
		final String[] fieldExpressionPerCoordinate = new String[mapping.getCoordinateCount()];

		// For each hierarchy
		for (int d = 1; d < mapping.getHierarchyCount(); d++) {
			final List<? extends ILevelInfo> levels = mapping.getLevels(d);
			final int numLevels = levels.size();
			// For each level
			for (int l = 0; l < numLevels; l++) {
				final ILevelInfo level = levels.get(l);
				// If the level can be in the provider
				if (level.getClassificationType().canBeInProvider()) {
					final int coord = mapping.getCoordinate(d, level.getOrdinal());
					// Get field expression for datastore and insert it in the map
					final String fieldName = level.getField().getProperty().getName();
					fieldExpressionPerCoordinate[coord] = fieldExpressions.get(fieldName);
				}
			}
		}
		return fieldExpressionPerCoordinate;
	}

	/**
	 * Check the {@link #datastore} is not {@code null}.
	 *
	 * @throws QuartetRuntimeException if the datastore is {@code null}.
	 */
	protected void checkDatastore() {
		if (this.datastore == null) {
			throw new QuartetRuntimeException("No datastore set for Just-In-Time aggregate provider.");
		}
	}

	/**
	 * Returns the locations generated from the points available in the given version of the {@link #datastore}.
	 * 
	 * @return the set of available locations.
	 */
	protected Set<ILocation> getAvailableLocations(final IDatastoreVersion datastoreVersion, List<? extends IHierarchy> hierarchies) {
		checkDatastore();

		final IHierarchicalMapping mapping = this.mapping;

		// Build aggregate wildcard location
		final int numHierarchies = mapping.getHierarchyCount();
		// Mapping hierarchy 0 has no slot here, so hierarchy d is stored at index d - 1. Only
		// hierarchies with an all level get "AllMember" at depth 0.
		final Object[][] patternArray = new Object[numHierarchies - 1][];
		for (int d = 1; d < numHierarchies; d++) {
			patternArray[d - 1] = new Object[mapping.getLevels(d).size()];
			if (mapping.hierarchyHasAll(d)) {
				patternArray[d - 1][0] = "AllMember";
			}
		}
		// Only the first getStandardCoordinateCount() coordinates are read from the store.
		final int numStdCoordinates = mapping.getStandardCoordinateCount();
		final List<String> datastoreFields = new ArrayList<>(numStdCoordinates);
		final String[] fieldExpressionPerCoordinate = this.fieldExpressionPerCoordinate;
		for (int c = 0; c < numStdCoordinates; c++) {
			datastoreFields.add(fieldExpressionPerCoordinate[c]);
		}

		final ILocationPattern pattern =  new Location(patternArray).createWildCardPattern();

		// Prepare a datastore query that will not group by anything
		final RecordQuery query = new RecordQuery(
				((ISelection) datastore.getSelectionMapping().getFactSource()).getBaseStore(),
				datastoreFilter,
				datastoreFields
				);

		// Create a procedure to group the available points
		final GetAvailablePoints avalaiblePoints = new GetAvailablePoints(
				this.mapping, fieldDictionaries, fieldExpressionToName, this.mapping.getCoordinateCount(), pattern);

		// Query the datastore
		final ICompiledQuery compiledQuery = datastoreVersion.getQueryManager().compile(query);
		// Reads a single partition of the base store. partitionId is 0 until setPartitionId is
		// called.
		final IStorePartitionVersion storeView = (IStorePartitionVersion) ((IStoreVersion) datastoreVersion.getSchema().getStore(storeId)).getPartition(partitionId);
		final ICursor cursor = compiledQuery.run(storeView);

		final List<ILocation> pointLocations = avalaiblePoints.getPointLocations(cursor);
		// Points that share ancestors produce the same locations; the set keeps each location
		// once.
		final Set<ILocation> result = new LocationSet();
		for (final ILocation point: pointLocations) {
			result.addAll(generateAllLocations(point, hierarchies));
		}
		return result;
	}

	/**
	 * Create the query that retrieves the requested aggregates from the datastore.
	 */
	protected AJustInTimeQuery createQuery(final IScopedAggregatesRetrievalDescription retrieval, IAggregateProviderExecutionContext executionContext) {
		checkDatastore();

		final Collection<? extends IMeasureMember> measures = retrieval.getMeasures();
		final IScopeLocation scope = retrieval.getLocation();

		final Set<String> measureFieldNames = new HashSet<>();
		// Every measure must be an IAggregatedMeasure, or the cast fails. Native measures add no
		// field, and the set keeps a field shared by several measures only once.
		for (IMeasureMember measure : measures) {
			final IAggregatedMeasure<?, ?> aggMeasure = (IAggregatedMeasure<?, ?>) measure;
			if (!MeasuresUtil.isNativeMeasure(aggMeasure)) {
				measureFieldNames.add(aggMeasure.getFieldName());
			}
		}

		// The context must come from createExecutionContext, or this cast fails.
		final ICondition subCubeConditions = ((ExecutionContext) executionContext).subCubeConditions;

		// A sub-cube condition known to be false can match no record, so the datastore is not
		// queried.
		if (JustInTimeConditions.isFalse(subCubeConditions)) {
			return new AJustInTimeQuery.NoopConditionQuery();
		}

		final IRecordQuery query = createDatastoreQuery(
				scope.getCleansedLocation(), 
				subCubeConditions, 
				scope.getWildcards(),
				measureFieldNames);

		// A null query means the location condition was false.
		if (null == query) {
			return new AJustInTimeQuery.NoopConditionQuery();
		}
		return new AJustInTimeQuery.ActivePivotConditionQuery(
				((ExecutionContext) executionContext).datastoreVersion, 
				query, 
				new JustInTimeAggregator(
						fieldDictionaries, 
						fieldExpressionToName,
						(Collection) measures, 
						scope));
	}

	/** Custom {@link IAggregateProviderExecutionContext} to retain the datastore version which is valid for 
	 *  query execution */
	protected static class ExecutionContext implements IAggregateProviderExecutionContext {

		/** The datastore version which is valid for query execution */
		final IDatastoreVersion datastoreVersion;

		/** Sub-cube query conditions */
		final ICondition subCubeConditions;

		/**
		 * 
		 * Constructor.
		 * 
		 * @param datastoreVersion the datastore version
		 * @param subCubeConditions sub-cube query conditions
		 */

		public ExecutionContext(IDatastoreVersion datastoreVersion, ICondition subCubeConditions) {
			this.datastoreVersion = datastoreVersion;
			this.subCubeConditions = subCubeConditions;
		}

	};

	/**
	 * The sub-cube conditions are computed once for this epoch's hierarchies and reused by every
	 * createQuery on this context.
	 */
	protected IAggregateProviderExecutionContext createExecutionContext(long epoch, IDatastoreVersion datastoreVersion, List<? extends IHierarchyVersion> hierarchies) {
		return new ExecutionContext(datastoreVersion, createSubCubeConditions(epoch, hierarchies));
	}

	/**
	 * Create the sub-cube query conditions
	 * 
	 * @param epoch the epoch in which the query is run
	 * @param hierarchies the list of hierarchies
	 * @return the sub-cube query conditions
	 */ 
	protected ICondition createSubCubeConditions(long epoch, List<? extends IHierarchyVersion> hierarchies) {
		List<ICondition> conditions = JustInTimeSubCubeFilterNode.createSubCubeConditions(
				epoch, 
				context, 
				mapping, 
				hierarchies, 
				fieldExpressionPerCoordinate, 
				SUBCUBE_NODE_FACTORY);
		// This is an identity test against the TRUE constant; any other condition object is kept,
		// even one equivalent to true.
		if (this.datastoreFilter != BaseConditions.TRUE) {
			// Copied so the list returned above is not modified.
			conditions = new ArrayList<>(conditions);
			conditions.add(this.datastoreFilter);
		}
		final int numConditions = conditions.size();
		if (numConditions == 0) {
			// null stands for "no restriction"; createDatastoreQuery treats it as true.
			return null;
		}
		if (numConditions == 1) {
			// A single FALSE is returned as is here; createQuery detects it with isFalse.
			return conditions.get(0);
		}
		if (conditions.contains(BaseConditions.FALSE)) {
			// One false member makes the whole conjunction false, so no And is built.
			return BaseConditions.FALSE;
		}
		return BaseConditions.And(conditions);
	}

	/**
	 * Create a field condition based on a location and a query
	 * 
	 * @param simplifiedLocation Location to create a condition on
	 * @param subCubeCondition Predefined query expression
	 * @param wildcards Columns on which to group the query
	 * @param measureFields columns to select
	 * @return the filtered datastore request
	 */
	protected IRecordQuery createDatastoreQuery(
			final ILocation simplifiedLocation, 
			final ICondition subCubeCondition,  
			final int[] wildcards,
			final Collection<String> measureFields) {
		// Create condition on location

		final ICondition locCondition = toCondition(simplifiedLocation);
		// The location cannot match, so no query is built; createQuery answers with a no-op query.
		if (JustInTimeConditions.isFalse(locCondition)) {
			return null;
		}

		final ICondition queryCondition;
		// A null condition on either side means that side adds no restriction.
		if(locCondition == null && subCubeCondition == null) {
			queryCondition = BaseConditions.True();
		}
		else if(locCondition == null) {
			queryCondition = subCubeCondition;
		}
		else if(subCubeCondition == null) {
			queryCondition = locCondition;
		}
		else {
			queryCondition = BaseConditions.And(locCondition, subCubeCondition);
		}

		// Create selection fields
		final int numWc = wildcards.length;
		final List<String> selectionFields = new ArrayList<>(numWc + measureFields.size());

		for(int i = 0; i < numWc; i++) {
			final int wc = wildcards[i];
			// Wildcards past the standard coordinates have no store field and are not grouped on.
			// For example, with 5 standard coordinates, wildcard 6 is skipped.
			if( wc < this.mapping.getStandardCoordinateCount()) {
				selectionFields.add(fieldExpressionPerCoordinate[wildcards[i]]);
			}
		}
		// Measure fields follow the group-by fields in the selection list.
		for(String measureFieldName : measureFields) {
			String measureFieldExpression = datastore.getFieldExpressions().get(measureFieldName);
			selectionFields.add(measureFieldExpression);
		}

		return new RecordQuery(
				((ISelection) datastore.getSelectionMapping().getFactSource()).getBaseStore(), 
				queryCondition, 
				selectionFields,
				new RecordQuery.AutoDetectOuterReference(),
				0);
	}

	/**
	 * Extract the field expressions of the coordinates set in a match pattern
	 * 
	 * @param matchPattern array defining set of match attributes
	 * @return a list of match fields
	 */
	protected List<String> extractMatchFields(int[] matchPattern) {
		final List<String> matchFields = new ArrayList<>();
		final int len = matchPattern.length;
		for(int i = 0; i < len; i++) {
			// -1 marks an unmatched coordinate. For example, {3, -1, 0} yields the expressions of
			// coordinates 0 and 2.
			if(matchPattern[i] != -1) {
				matchFields.add(fieldExpressionPerCoordinate[i]);
			}
		}
		return matchFields;
	}


	/**
	 * Create a field condition based on a location
	 * 
	 * @param location Location to create condition on
	 * @return field condition
	 */
	protected ICondition toCondition(final ILocation location) {
		final int numHierarchies = location.getHierarchyCount();
		List<ICondition> conditions = new ArrayList<>();

		// Iterate over the hierarchies of the location
		for (int d = 0; d < numHierarchies; d++) {
			// Explore each coordinates
			final List<? extends ILevelInfo> levels = mapping.getLevels(d + 1);
			final int numLevels = levels.size();
			final int locDepth = location.getLevelDepth(d);

			for (int l = 0; l < numLevels; l++) {
				// An all level at depth 0 restricts nothing, so it never becomes a condition.
				if (l != 0 || !mapping.hierarchyHasAll(d + 1)) {
					final int mappingCoord = mapping.getCoordinate(d + 1, l);

					if (levels.get(l).getClassificationType().canBeInProvider()) {

						// Coordinate value
						final Object value = l < locDepth ? location.getCoordinate(d, l) : null;

						// Convert it to condition
						final ICondition cond = createCondition(mappingCoord, value);

						if (cond != null) {
							if (JustInTimeConditions.isFalse(cond)) {
								// Once one coordinate condition is false, the whole conjunction is
								// false, so it is returned at once.
								return cond;
							}
							conditions.add(cond);
						}
					}
				}
			}
		}

		final int numCondidtions = conditions.size();
		if(numCondidtions == 0) {
			// null means the location restricts nothing.
			return null;
		}
		if(numCondidtions == 1) {
			return conditions.get(0);
		}
		return BaseConditions.And(conditions);
	}


	/**
	 * Create a field condition
	 * @param coordIdx the coordinate index
	 * @param coordVal the coordinate value
	 * @return the field condition, {@code null} for a {@code null} value
	 */
	protected ICondition createCondition(int coordIdx, Object coordVal) {
		final String fieldName = fieldExpressionPerCoordinate[coordIdx];

		// A null value acts as a wildcard on this coordinate.
		if (coordVal == null) {
			// All value
			return null;
		}
		if (coordVal instanceof Collection) {
			final Set<Object> allowedValues = new HashSet<>();
			// Create condition from value collection
			allowedValues.addAll((Collection<?>) coordVal);
			return BaseConditions.In(fieldName, allowedValues);
		} else {
			return BaseConditions.Equal(fieldName, coordVal);
		}
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	/**
	 * Getter for partition id.
	 * 
	 * @return partition id
	 */
	public int getPartitionId(){
		return partitionId;
	}
}
