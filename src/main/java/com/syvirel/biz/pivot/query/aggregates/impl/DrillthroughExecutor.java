package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.logging.MessagesCore;
import com.selsaren.pivot.cube.provider.jit.impl.JustInTimeAggregateProviderBase;
import com.selsaren.pivot.cube.provider.jit.impl.JustInTimeConditions;
import com.selsaren.store.IFieldInformation;
import com.selsaren.store.IFilteredFieldInformation;
import com.selsaren.store.Types;
import com.selsaren.store.query.IQueryManager;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;
import com.selsaren.store.selection.impl.CompositeSelection;
import com.selsaren.trove.impl.QObjectIntMap;
import com.selsaren.util.ICompletionSync;
import com.selsaren.util.InterruptedTaskException;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.IActivePivotSession;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;
import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumnSet;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughQueryContext;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughProperties;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughQueryContext;
import com.syvirel.biz.pivot.context.impl.ContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.HierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.impl.JustInTimeSubCubeFilterNode;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnDescription;
import com.syvirel.biz.pivot.definitions.ICalculatedDrillthroughColumnSetDescription;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.ILocationInterpreter;
import com.syvirel.biz.pivot.query.impl.DrillthroughPartitionAcceptor;
import com.syvirel.biz.pivot.query.impl.QueryCache;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.impl.ToStringFormatter;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactory;
import com.syvirel.fwk.types.IFactoryValue;

import gnu.trove.map.TObjectIntMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drillthrough executor that builds headers from the fact-source fields plus the calculated
 * columns, then runs a record query on the datastore version of the session.
 */
public class DrillthroughExecutor extends ADrillthroughExecutor<IActivePivotSession> {
	
	/** Plugin key of this executor */
	public static final String PLUGIN_KEY = "BASE";

	/** Class logger . */
	protected static final Logger LOGGER = MessagesCore.getLogger(DrillthroughExecutor.class);

	/**
	 * Captures the content of a trailing bracketed segment that holds no '['. For example, a key
	 * ending in "[abc.xyz]" yields "abc.xyz".
	 */
	protected static final Pattern pattern = Pattern.compile("\\[([^\\[]+)\\]$");

	/** Separator . */
	public static final String SEP = ".";

	/**
	 * Constructor
	 * @param activePivotSession session
	 * @param properties executor properties
	 */
	public DrillthroughExecutor(IActivePivotSession activePivotSession, Properties properties) {
		super(activePivotSession, properties);
	}

	public String getType() {
		return PLUGIN_KEY;
	}
	
	/**
	 * Return true if the field is visible (not hidden). Fields may still be needed but hidden
	 * for pivot operations.
	 */
	protected static boolean isVisible(List<String> hiddenColumns, final String headerName) {
		// Matching is exact, on the internal column name.
		return !hiddenColumns.contains(headerName);
	}


	/**
	 * @return the cube formatter from the context.
	 */
	protected ICubeFormatter getCubeFormatter() {
		IActivePivot pivot = session.getActivePivot();
		// A new formatter is built on each call from the pivot's current MDX context.
		return MdxContextUtil.createCubeFormatter(pivot.getId(), pivot.getContext().get(IMdxContext.class));
	}

	/**
	 * @param locations Locations
	 * @param measures Measures
	 * @param isDrillthroughContinuousQuery Is a Drillthrough Continuous Query
	 * @return a pair associating the drillthrough headers and the field dependencies
	 */
	protected IPair<List<IDrillthroughHeader>, List<String>> doExecuteHeaders(Collection<ILocation> locations, Collection<String> measures, boolean isDrillthroughContinuousQuery) {
		// Without logging, a wrong dependency throws.
		return doExecuteHeaders(locations, measures, isDrillthroughContinuousQuery, false);
	}

	/**
	 * @param locations Locations
	 * @param measures Measures
	 * @param isDrillthroughContinuousQuery Is a Drillthrough Continuous Query
	 * @param log Emit a warning message when an expected field column is missing instead of throwing an exception
	 * @return a pair associating the drillthrough headers and the field dependencies
	 */
	protected IPair<List<IDrillthroughHeader>, List<String>> doExecuteHeaders(Collection<ILocation> locations, Collection<String> measures, boolean isDrillthroughContinuousQuery, boolean log) {
		// Configuration
		IActivePivot pivot = session.getActivePivot();
		// Cube Formatter
		ICubeFormatter formatter = getCubeFormatter();

		// Fields
		IFilteredFieldInformation fieldInfo = session.getFieldInformations();

		// Get normalized field names from compositeSelection
		Collection<String> schemaFieldNames = Collections.unmodifiableCollection(CompositeSelection.toFieldNames(fieldInfo
				.getSelectionMapping()
				.getFactSource()
				.getFields()));

		// Fetching the drillthrough properties
		IDrillthroughProperties drillthroughProperties = pivot.getContext().get(IDrillthroughProperties.class);
		// Create field columns
		List<IDrillthroughColumn> columns = createFieldColumns(schemaFieldNames);

		// Create calculated columns
		List<ICalculatedDrillthroughColumn> calculatedColumns = createCalculatedColumns(drillthroughProperties, createQueryContext(locations, measures));

		// Calculated columns are added after field columns. In the name-keyed map below, a
		// calculated column that has the same name as a field replaces it.
		columns.addAll(calculatedColumns);

		// Apply the comparator (if any) for headers
		final IComparator<String> comparator = drillthroughProperties != null ? drillthroughProperties.getHeadersComparator() : null;

		// Create sorted map to sort back the headers properly after dependency additions
		final TreeMap<String, IDrillthroughColumn> allColumnsMap = new TreeMap<String, IDrillthroughColumn>(comparator);

		List<String> hiddenColumns = Collections.emptyList();
		if (drillthroughProperties != null && drillthroughProperties.getHiddenColumns() != null) {
			hiddenColumns = drillthroughProperties.getHiddenColumns();
		}

		// Create internal map with dependencies for a column name
		final Set<String> fieldDependencies = new LinkedHashSet<String>();
		for (IDrillthroughColumn column : columns) {
			allColumnsMap.put(column.getColumnName(), column);
			// Continuous queries also collect the dependencies of hidden columns. Otherwise only
			// visible columns contribute fields to fetch.
			if ((isDrillthroughContinuousQuery || isVisible(hiddenColumns, column.getColumnName())) && column.getUnderlyingFields() != null) {
				fieldDependencies.addAll(column.getUnderlyingFields());
			}
		}

		// Check if there are new dependencies, build the global dependency map and update the sorted list
		final Map<String, IDrillthroughColumn> dependencyMap = computeHeadersDependencies(schemaFieldNames, allColumnsMap, fieldDependencies);

		// Check message/exception
		if (calculatedColumns != null && !calculatedColumns.isEmpty()) {
			// Generate the custom map
			Map<String, IDrillthroughColumn> snapshotHeadersMap = Collections.unmodifiableMap(dependencyMap);

			for (ICalculatedDrillthroughColumn calculatedColumn : calculatedColumns) {
				// Validation
				final Collection<String> fields = calculatedColumn.getUnderlyingFields();
				// Only visible calculated columns are checked, but every calculated column
				// receives the compute helper.
				if (isVisible(hiddenColumns, calculatedColumn.getColumnName()) && fields != null) {
					for (String field : fields) {
						if (!snapshotHeadersMap.containsKey(field)) {
							String msg = calculatedColumn.getType()
									+ " has a wrong dependency. The field "
									+ field
									+ " is not contained in the local cube["
									+ session.getActivePivot().getId()
									+ "] dependency map"
									+ snapshotHeadersMap.keySet();
							// In log mode a missing dependency is only reported and the header
							// build carries on.
							if (log) {
								LOGGER.log(Level.WARNING, msg);
							} else {
								throw new QuartetRuntimeException(msg);
							}
						}
					}
				}

				// All calculated columns share the same read-only view of the dependency map.
				calculatedColumn.setComputeHelper(snapshotHeadersMap);
			}
		}

		// Format headers
		Map<String, IField> fieldMap = fieldInfo.getFieldMap();
		List<IDrillthroughHeader> results = new ArrayList<IDrillthroughHeader>();
		
		// Hack to deal with same property header names in case of MxN: we just add "_2", "_3" etc.
		final TObjectIntMap<String> friendlyHeaderNames = new QObjectIntMap<String>(0);  
		
		for (IDrillthroughColumn column : allColumnsMap.values()) {
			String simpliedName;
			if (column.getInfo() == IDrillthroughColumn.INFO.CALCULATED) {
				// Calculated names lose their plugin-key suffix, so several calculated columns can
				// share one simplified name. The counter below then tells them apart.
				simpliedName = extractInternalPostProcessedPropertyName(column.getColumnName());
			} else {
				simpliedName = column.getColumnName();
			}
			// Counts occurrences of each simplified name in header order. The first occurrence
			// gets 1, and later ones get 2, 3 and so on.
			friendlyHeaderNames.put(simpliedName, friendlyHeaderNames.containsKey(simpliedName) ? friendlyHeaderNames.get(simpliedName) + 1 : 1);
			String name = buildExternalHeaderName(simpliedName, friendlyHeaderNames.get(simpliedName));
			// The lookup uses the full internal column name, so calculated columns find no field
			// and are typed as Object.
			IField field = fieldMap.get(column.getColumnName());
			String typeString;
			if (field != null) {
				Class<?> dataClass = field.getDataClass();
				typeString = dataClass.getSimpleName();
			} else {
				typeString = Types.getTypeString(Types.TYPE_OBJECT);
			}
			String caption = formatter.getDrillthoughCaption(simpliedName);
			// Visibility is decided on the internal column name, not on the external header name.
			results.add(new DrillthroughHeader(name, caption, isVisible(hiddenColumns, column.getColumnName()), typeString, column));
		}

		// The dependency list is a copy, in insertion order.
		return new Pair<List<IDrillthroughHeader>, List<String>>(results, new ArrayList<String>(fieldDependencies));
	}

	/**
	 * Returns a context to be used by column set to generate drillthrough columns
	 * @param locations
	 * @param measures
	 */
	protected IDrillthroughQueryContext createQueryContext(Collection<ILocation> locations, Collection<String> measures) {
		final IActivePivot pivot = session.getActivePivot();
		
		final Map<String, Map<String, List<ILevelInfo>>> doubleMap = new HashMap<String, Map<String,List<ILevelInfo>>>();
		
		for (IHierarchy hierarchy : pivot.getHierarchies()) {
			// Builds a map from dimension name to hierarchy name to level infos for the column-set
			// generators.
			HierarchiesUtil.addToMap(doubleMap, hierarchy.getHierarchyInfo().getDimensionInfo().getName(), hierarchy.getHierarchyInfo().getName(), HierarchiesUtil.getLevelInfo(hierarchy));
		}
		
		return new DrillthroughQueryContext(pivot.getId(), doubleMap, locations, pivot.getContext(), measures);
	}

	/**
	 * Creates DrillthroughColumn for basic fields
	 */
	protected List<IDrillthroughColumn> createFieldColumns(Collection<String> fieldNames) {
		final List<IDrillthroughColumn> columns = new ArrayList<IDrillthroughColumn>();
		for (String name : fieldNames) {
			// An index of -1 marks a field with no query position yet.
			columns.add(new DrillthroughColumn(name, -1));
		}

		return columns;
	}

	/**
	 * Creates calculated columns from the drillthrough properties
	 * @param drillthroughProperties drillthroughproperties
	 * @param queryContext the context from the activepivot to provide to the generators
	 * @return list with all the calculated columns required
	 */
	protected List<ICalculatedDrillthroughColumn> createCalculatedColumns(final IDrillthroughProperties drillthroughProperties, IDrillthroughQueryContext queryContext) {
		final List<ICalculatedDrillthroughColumn> calculatedColumns = new ArrayList<ICalculatedDrillthroughColumn>();

		// With no properties, an empty mutable list is returned.
		if (drillthroughProperties == null) {
			return calculatedColumns;
		}

		// Calculated columns
		List<ICalculatedDrillthroughColumnDescription> calculatedColumnDescriptions = drillthroughProperties.getCalculatedColumns() != null ? new ArrayList<ICalculatedDrillthroughColumnDescription>(drillthroughProperties
				.getCalculatedColumns()) : new ArrayList<ICalculatedDrillthroughColumnDescription>();
				List<ICalculatedDrillthroughColumnDescription> additionalDescriptions = 
						generateCaculatedColumns(queryContext, drillthroughProperties.getCalculatedColumnSets());
				if (additionalDescriptions != null && !additionalDescriptions.isEmpty()) {
					calculatedColumnDescriptions.addAll(additionalDescriptions);
				}

				if (calculatedColumnDescriptions != null && !calculatedColumnDescriptions.isEmpty()) {
					@SuppressWarnings("unchecked") // Reflection cast on IFactoryValue Object[] args
					IExtendedPlugin<ICalculatedDrillthroughColumn> plugin = Registry.getExtendedPlugin(ICalculatedDrillthroughColumn.class);

					// The plugin is required only when at least one description exists.
					if (plugin == null) {
						throw new QuartetRuntimeException("activepivot-core", 
								"EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMN_PLUGIN", 
								ICalculatedDrillthroughColumn.class);

					}

					for (ICalculatedDrillthroughColumnDescription columnDescription : calculatedColumnDescriptions) {
						// Null descriptions are skipped. An unknown plugin key throws.
						if (columnDescription != null) {
							@SuppressWarnings("unchecked")
							IFactoryValue<ICalculatedDrillthroughColumn> factoryValue = (IFactoryValue<ICalculatedDrillthroughColumn>) plugin.valueOf(columnDescription
									.getPluginKey());
							if (factoryValue == null) {
								throw new QuartetRuntimeException("activepivot-core", 
										"EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMN_PLUGIN_VALUE", 
										columnDescription.getPluginKey());
							} 
							ICalculatedDrillthroughColumn column = factoryValue.create(columnDescription.getName(), columnDescription.getUnderlyingFields(), columnDescription
									.getProperties());
							calculatedColumns.add(column);   
						}
					}
				}

				return calculatedColumns;
	}

	/**
	 * Generates ICalculatedDrillthroughColumnDescription based on ICalculatedDrillthroughColumnSetDescription.
	 * @param queryContext
	 * @param calculatedColumnSetDescriptions
	 * @return calculated columns
	 */
	protected List<ICalculatedDrillthroughColumnDescription> generateCaculatedColumns(IDrillthroughQueryContext queryContext, List<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSetDescriptions) {
		final List<ICalculatedDrillthroughColumnDescription> calculatedColumns = new ArrayList<ICalculatedDrillthroughColumnDescription>();

		if (calculatedColumnSetDescriptions != null && !calculatedColumnSetDescriptions.isEmpty()) {
			@SuppressWarnings("unchecked") // Reflection cast on IFactoryValue Object[] args
			IExtendedPlugin<ICalculatedDrillthroughColumnSet> calculatedColumnSetPlugin = Registry.getExtendedPlugin(ICalculatedDrillthroughColumnSet.class);

			// Column sets need their plugin only when at least one set description is present.
			if (calculatedColumnSetPlugin == null) {
				throw new QuartetRuntimeException("EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMNSET_PLUGIN");
			}

			for (ICalculatedDrillthroughColumnSetDescription calculatedColumnSetDescription : calculatedColumnSetDescriptions) {
				if (calculatedColumnSetDescription != null) {
					@SuppressWarnings("unchecked")
					IFactoryValue<ICalculatedDrillthroughColumnSet> factoryValue = (IFactoryValue<ICalculatedDrillthroughColumnSet>) calculatedColumnSetPlugin.valueOf(calculatedColumnSetDescription
							.getPluginKey());
					if (factoryValue == null) {
						throw new QuartetRuntimeException("EXC_MISSING_DRILLTHROUGHCALCULATEDCOLUMNSET_PLUGIN_VALUE");
					} 
					ICalculatedDrillthroughColumnSet calculatedColumnSet = factoryValue.create(calculatedColumnSetDescription.getProperties());

					final Collection<ICalculatedDrillthroughColumnDescription> newPostProcessedDescriptions;
					LOGGER.finest(calculatedColumnSet.toString() + " starts generating " + ICalculatedDrillthroughColumn.class);
					// A null result from a column set is treated as no descriptions.
					newPostProcessedDescriptions = calculatedColumnSet.generate(queryContext);
					LOGGER.finest((newPostProcessedDescriptions != null ? newPostProcessedDescriptions.size() : 0) + " " + ICalculatedDrillthroughColumn.class + " generated by " + calculatedColumnSet.toString());
					if (newPostProcessedDescriptions != null) {
						for (ICalculatedDrillthroughColumnDescription desc : newPostProcessedDescriptions) {
							calculatedColumns.add(desc);
						}
					}
				}
			}
		}

		return calculatedColumns;
	}

	/**
	 * Computes dependency between fields
	 * @param schemaFieldNames common fields
	 * @param allColumnsMap current columns
	 * @param fieldDependencies current dependencies
	 * @return the new dependency map
	 */
	protected Map<String, IDrillthroughColumn> computeHeadersDependencies(Collection<String> schemaFieldNames, TreeMap<String, IDrillthroughColumn> allColumnsMap, Set<String> fieldDependencies) {
		final Map<String, IDrillthroughColumn> dependencyMap = new HashMap<String, IDrillthroughColumn>();

		/*
		 * Lets divide dependencies per field. We first divide this set to deal with fields/columns absent from the dependencyMap.
		 * We also separate them to insure the order "commonfields" than "calculated" values.
		 */
		final List<String> unexistingFields = new ArrayList<String>();
		// Positions are handed out in dependency order to store fields only. These indexes become
		// the field order of the record query built from execute(headers, query).
		int index = 0;
		// We first fill the depedency map with common fields (normalized name) available in the store
		for (String fieldDependency : fieldDependencies) {
			if (schemaFieldNames.contains(fieldDependency)) {
				final IDrillthroughColumn drillthroughColumn = new DrillthroughColumn(fieldDependency, index++);
				// Replaces the -1 column that createFieldColumns put under this name with one that
				// carries a position.
				allColumnsMap.put(fieldDependency, drillthroughColumn);
				dependencyMap.put(fieldDependency, drillthroughColumn);
			} else {
				unexistingFields.add(fieldDependency);
			}
		}

		// Names that are not store fields are resolved through allColumnsMap, which holds the
		// calculated columns, and their own dependencies are followed transitively.
		for (String unexistingField : unexistingFields) {
			if (allColumnsMap.containsKey(unexistingField)) {
				dependencyMap.put(unexistingField, allColumnsMap.get(unexistingField));

				// Get the properties dependencies
				final Set<String> localFieldDependencies = computePropertyFieldDependencies(allColumnsMap.get(unexistingField), schemaFieldNames, allColumnsMap);

				// Add those columns
				fieldDependencies.addAll(localFieldDependencies);

				// Update the dependency map and the computed dependencyMap
				for (String localFieldDependency : localFieldDependencies) {
					if (schemaFieldNames.contains(localFieldDependency)) {
						if (dependencyMap.containsKey(localFieldDependency)) {
							dependencyMap.put(localFieldDependency, dependencyMap.get(localFieldDependency));
						} else {
							// A store field reached only through another column gets the next free
							// position here. It is put into dependencyMap only, not into
							// allColumnsMap.
							dependencyMap.put(localFieldDependency, new DrillthroughColumn(localFieldDependency, index++));
						}
					} else if (allColumnsMap.containsKey(localFieldDependency)) {
						dependencyMap.put(localFieldDependency, allColumnsMap.get(localFieldDependency));
					} else {
						LOGGER.finest("No " + IDrillthroughColumn.class + " was found for the field " + localFieldDependency);
					}
				}
			}
		}
		// We remove all fields which are from the properties
		fieldDependencies.removeAll(unexistingFields);

		return dependencyMap;
	}

	/**
	 * Execute drillthrough
	 * @param headers drillthrough headers
	 * @param requiredFields required fields
	 * @param drillthroughQuery drillthrough query
	 */
	protected List<Object[]> execute(Collection<IDrillthroughHeader> headers, Collection<String> requiredFields, IDrillthroughQuery drillthroughQuery) {
		// The locations are provided
		if (drillthroughQuery.getLocations().isEmpty()) {
			// An empty location set returns no rows without running a store query.
			return Collections.emptyList();
		}

		// Get the behavior allowed
		final IDrillthroughProperties dtProps = session.getActivePivot().getContext().get(IDrillthroughProperties.class);

		// Properties default with user values (if any already set)
		boolean checkMaxRows = false;

		// Get the maxRows value from the query and the user properties
		int maxRows = drillthroughQuery.getMaxResults();
		final int globalMaxRows  = DrillthroughProperties.getMaxRowsWithDefault(dtProps);

		// A global limit of -1 means no global cap. When the query asks for no limit or more than
		// the cap, one row above the cap is requested and checkMaxRows is set, so the acceptor can
		// tell that the cap was exceeded. For example, a global cap of 1000 with a query limit of
		// -1 gives maxRows 1001 and a check. A query limit of 500 is kept as it is, with no check.
		if (globalMaxRows!=-1 && (maxRows==-1 || maxRows>globalMaxRows)) {
			// Adding one to Integer.MAX_VALUE would overflow to a negative limit, so that cap is
			// used as it stands and no overflow check is made.
			if(globalMaxRows!=Integer.MAX_VALUE) {
				maxRows = globalMaxRows+1;
				checkMaxRows = true;
			} else {
				maxRows = Integer.MAX_VALUE;
			}
		}

		// Build the formatters used to format the values, null if values must not be formatted
		final IFormatter[] formatters;
		// A null formatter array means values are returned without formatting.
		if(drillthroughQuery.getIsFormatted()) {
			formatters = getFormatters(getCubeFormatter(), headers);
		} else {
			formatters = null;
		}

		// Execute the query
		final IQueryManager queryManager = QueryCache.retrieveDatastoreVersion(session).getQueryManager();

		// The store query must also return the rows that are skipped before the first result. For
		// example, firstResult 20 and maxRows 101 ask the store for 121 rows, and the acceptor
		// drops the first 20.
		final IRecordQuery query = createConditionQuery(drillthroughQuery, maxRows == -1 ? -1 : (int) Math.min((long) maxRows + drillthroughQuery.getFirstResult(), Integer.MAX_VALUE), requiredFields);
		final DrillthroughPartitionAcceptor acceptor = createAcceptor(
				headers, formatters, 
				maxRows, drillthroughQuery.getFirstResult(), 
				checkMaxRows,
				session.getFieldInformations(),
				DrillthroughProperties.getBehaviorWithDefault(dtProps));

		ICompletionSync completion = queryManager
				.forQuery(query)
				.withAcceptor(acceptor)
				.run();
		IQueriesTimeLimit timeout = session.getActivePivot().getContext().get(IQueriesTimeLimit.class);
		// A positive time limit bounds the wait. Running out of time is rethrown as
		// InterruptedTaskException. Otherwise the wait has no bound.
		if(null != timeout && timeout.getTimeLimitInSeconds() > 0) {
			try {
				completion.awaitCompletion(timeout.getTimeLimitInSeconds(), TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				throw new InterruptedTaskException(e);
			}
		}else {
			completion.awaitCompletion();
		}

		// Rows are read only after the query has completed.
		return acceptor.getDrillthroughRows();
	}

	/**
	 * Can be overriden for customized creation of the partition acceptor
	 */
	protected DrillthroughPartitionAcceptor createAcceptor(final Collection<IDrillthroughHeader> headers, final IFormatter[] formatters, final int maxRows, int firstRow, 
			final boolean checkMaxRows, final IFieldInformation fieldInformations, 
			final IDrillthroughProperties.DrillthroughBehavior dtBehavior) {
		return new DrillthroughPartitionAcceptor(headers, formatters, maxRows, firstRow, checkMaxRows, 
				fieldInformations, 
				dtBehavior);
	}

	/**
	 * Execute headers part of a drillthrough query
	 * @param locations locations
	 * @param measures measures to use for header creation
	 * @param isDrillthroughContinuousQuery if this query is drillthrough continuous
	 * @param log Emit a warning message when an expected field column is missing instead of throwing an exception
	 * @return the headers list
	 */
	public List<IDrillthroughHeader> executeHeaders(Collection<ILocation> locations, Collection<String> measures, boolean isDrillthroughContinuousQuery, boolean log) {
		return doExecuteHeaders(locations, measures, isDrillthroughContinuousQuery, log).getLeft();
	}

	/**
	 * Execute headers part of a drillthrough query with no logging
	 * @param locations locations
	 * @param measures measures to use for header creation
	 * @param isDrillthroughContinuousQuery if this query is drillthrough continuous
	 * @return the headers list
	 */
	@Override
	public List<IDrillthroughHeader> executeHeaders(Collection<ILocation> locations, Collection<String> measures, boolean isDrillthroughContinuousQuery) {
		return doExecuteHeaders(locations, measures, isDrillthroughContinuousQuery, false).getLeft();
	}

	/**
	 * Execute drillthrough operator (runs the query)
	 */
	public List<Object[]> execute(List<IDrillthroughHeader> headers, IDrillthroughQuery drillthroughQuery) {
		if (headers == null || headers.isEmpty()) {
			return Collections.emptyList();
		}

		// Keyed by column index, so the required fields come out in the positions that
		// computeHeadersDependencies assigned, whatever order the headers are in.
		final Map<Integer,String> indexer = new TreeMap<Integer, String>();
		for (IDrillthroughHeader header : headers) {
			if (header == null) {
				continue;
			}
			final IDrillthroughColumn dc = header.getColumn();
			if (dc.getInfo() == IDrillthroughColumn.INFO.CALCULATED) {
				@SuppressWarnings("null")
				final Map<String, IDrillthroughColumn> attributeAccessors = ((ICalculatedDrillthroughColumn)dc).getComputeHelper();
				if (attributeAccessors != null && !attributeAccessors.isEmpty()) {
					for (IDrillthroughColumn col : attributeAccessors.values()) {
						if (col.getInfo() == IDrillthroughColumn.INFO.FIELD) {
							indexer.put(((DrillthroughColumn) col).getIndex(), col.getColumnName());
						}
					}
				} else {
					LOGGER.finest(dc.getColumnName() + " is a " + ICalculatedDrillthroughColumn.class + " but does not have any attributeAccessors. Make sure it is wanted.");
				}
				// The loop stops at the first calculated header. Its compute helper is the
				// dependency map shared by every calculated column built in doExecuteHeaders.
				break;
			} 
				if (dc.getInfo() == IDrillthroughColumn.INFO.FIELD) {
					indexer.put(((DrillthroughColumn) dc).getIndex(), dc.getColumnName());
				}
			
		}
		
		final Set<String> requiredFields = new LinkedHashSet<String>(indexer.values());
		return execute(headers, requiredFields, drillthroughQuery);
	}
	

	/**
	 * Execute drillthrough operator with no logging
	 * @param drillthroughQuery drillthrough query, containing the locations
	 */
	@Override
	public List<Object[]> execute(IDrillthroughQuery drillthroughQuery) {
		return execute(drillthroughQuery, false);
	}

	/**
	 * Execute drillthrough operator
	 * @param drillthroughQuery drillthrough query, containing the locations
	 * @param log Emit a warning message when an expected field column is missing instead of throwing an exception
	 */
	public List<Object[]> execute(IDrillthroughQuery drillthroughQuery, boolean log) {
		// use locations to filter headers
		IPair<List<IDrillthroughHeader>, List<String>> p = doExecuteHeaders(drillthroughQuery.getLocations(), drillthroughQuery.getMeasures(), true, log);
		List<IDrillthroughHeader> headers = p.getLeft();
		List<String> fieldDependencies = p.getRight();
		// Build the visible headers
		List<IDrillthroughHeader> visibleHeaders = visibleHeaders(headers);

		// Proceed for executing the query
		if (visibleHeaders != null && !visibleHeaders.isEmpty()) {
			return execute(visibleHeaders, fieldDependencies, drillthroughQuery);      
		}

		// visibleHeaders is null or empty
		return Collections.emptyList();
	}


	/**
	 * Build the record query from a drillthrough query
	 * @param drillthroughQuery drillthrough query
	 * @param maxRows maximum number of rows to retrieve, -1 for no limit
	 * @param requiredFields fields to retrieve, all fields if null or empty
	 * @return a conditional query
	 */
	protected IRecordQuery createConditionQuery(IDrillthroughQuery drillthroughQuery, int maxRows, Collection<String> requiredFields) {
		final IFieldInformation fieldInfo = session.getFieldInformations();
		final String baseStore = fieldInfo.getSelectionMapping().getFactSource().getBaseStore();
		final ICondition globalCondition = buildCondition(session, drillthroughQuery, locationInterpreter);
		// The -1 "no limit" value is passed on to the record query as 0.
		if (maxRows == -1) {
			maxRows = 0;
		}

		final List<String> fieldExpression;
		if (requiredFields != null && !requiredFields.isEmpty()) {
			fieldExpression = extractFieldExpression(requiredFields);
		} else {
			// Return all fields
			fieldExpression = extractFieldExpression(fieldInfo.getSelectionMapping().getFactSource().getFields());

		}
		return new RecordQuery(baseStore, globalCondition, fieldExpression, new RecordQuery.AutoDetectOuterReference(), maxRows);
	}

	/**
	 * Helper method that computes complex field dependecies
	 * @param drillthroughColumn A {@link DrillthroughColumn} to compute
	 * @param nativeFields Set of native field names
	 * @param map Map with required {@link DrillthroughColumn}
	 *
	 * @return Set of field names to be used by the drillthrough operation
	 */
	protected Set<String> computePropertyFieldDependencies(final IDrillthroughColumn drillthroughColumn, final Collection<String> nativeFields, final Map<String, IDrillthroughColumn> map) {
		final Collection<String> underlyingFields = drillthroughColumn.getUnderlyingFields();
		if (underlyingFields != null && !underlyingFields.isEmpty()) {
			final Set<String> fields = new HashSet<String>();
			for (String underlyingField : underlyingFields) {
				if (nativeFields.contains(underlyingField)) {
					fields.add(underlyingField);
				} else {
					if (map.containsKey(underlyingField)) {
						fields.add(underlyingField);
						// Recurses into a calculated dependency. The result holds both the
						// calculated name and the names it depends on. Names found neither in the
						// store nor in the map are dropped.
						fields.addAll(computePropertyFieldDependencies(map.get(underlyingField), nativeFields, map));
					}
				}
			}
			return fields;
		}

		// Null or empty underlying fields give an immutable empty set.
		return Collections.emptySet();
	}

	/**
	 * Build a {@link ICondition} from Drillthrough user queries, and user's context values
	 * @param session current {@link IActivePivotSession}
	 * @param drillthroughQuery User query to comply to
	 * @param locationInterpreter Interpreter to build the location restriction part of the {@link ICondition}
	 * @return a {@link ICondition} (with the True condition if there is none, the False condition if there is no location)
	 */
	public static ICondition buildCondition(IActivePivotSession session, IDrillthroughQuery drillthroughQuery, ILocationInterpreter locationInterpreter) {
		final Collection<ILocation> locations = drillthroughQuery.getLocations();
		// No location means nothing is selected, so no record can match.
		if(locations == null || locations.isEmpty()) {
			// Nothing has been selected
			return BaseConditions.False();
		}
		final IActivePivotVersion pivot = session.getActivePivot();
		// User's context value from the drillthrough query
		final List<? extends IContextValue> ctxValues = drillthroughQuery.getContextValues();

		// The user context is changed for the duration of the build, so the sub-cube conditions
		// read the query's context values. The finally block puts the snapshot back, and it only
		// needs to when values were applied.
		final IContextSnapshot oldContextSnapshot = ContextUtils.snapshotUserContext(pivot.getContext());
		try {
			if (ctxValues != null) {  // A query context has been provided, lets apply it
				pivot.getContext().setAll(ContextUtils.intersectContextValues(oldContextSnapshot, new ContextSnapshot(ctxValues)));
			}

			// Location Condition
			final ICondition locationsCondition = locationInterpreter.buildCondition(pivot, locations, drillthroughQuery.getMeasures());

			final IFilteredFieldInformation datastoreSession = session.getFieldInformations();

			// Sub cube condition
			final List<ICondition> subCubeConditions = subCubeCondition(pivot.getEpochId(), pivot.getHierarchies(), pivot.getContext(), datastoreSession);

			// Pivot condition
			final com.syvirel.fwk.filtering.ICondition pivotCondition = datastoreSession.getCondition();

			// Only non-null parts are counted, so the array has no empty slots.
			final int totalNbOfConds = (null != subCubeConditions ? subCubeConditions.size() : 0) + (null != locationsCondition ? 1 : 0) + (null != pivotCondition ? 1 : 0);
			final ICondition[] allConds = new ICondition[totalNbOfConds];
			int i = 0;
			if(null != subCubeConditions) {
				for(ICondition op : subCubeConditions) {
					allConds[i++] = op;
				}
			}
			if(null != locationsCondition) {
				allConds[i++] = locationsCondition;
			}
			if(null != pivotCondition) {
				// This is the last slot filled, so the index is not advanced. The pivot filter is
				// compiled against the session's field expressions.
				allConds[i] = JustInTimeConditions.compileCondition(pivotCondition, datastoreSession.getFieldExpressions());
			}

			// A single condition is returned as is rather than wrapped in an And. With no
			// conditions at all, every record matches.
			if(allConds.length == 1) {
				return allConds[0];
			}
			else if(allConds.length > 1) {
				return BaseConditions.And(allConds);
			}
			// No condition added yet
			return BaseConditions.True();
		} finally {
			if (ctxValues != null) {
				ContextUtils.restoreContext(pivot.getContext(), oldContextSnapshot);
			}
		}
	}

	/**
	 * Compute the up to date sub cube conditions at the given epoch with the given <code>context</code>
	 */
	protected static List<ICondition> subCubeCondition(
			final long epoch,
			final List<? extends IHierarchy> hierarchies,
			final IContext context,
			final IFieldInformation fieldInfos) {

		final IHierarchicalMapping hierarchicalMapping = new HierarchicalMapping(hierarchies, fieldInfos.getFieldExpressions(), fieldInfos.getFieldMap());

		final String[] fieldExpressionPerCoordinate = JustInTimeAggregateProviderBase.buildFieldExpressionPerCoordinate(fieldInfos, hierarchicalMapping);

		// Sub cube conditions
		// Create sub cube conditions continuous
		return JustInTimeSubCubeFilterNode.createContinuousSubCubeConditions(epoch,
				context, hierarchicalMapping,
				hierarchies,
				JustInTimeAggregateProviderBase.SUBCUBE_NODE_FACTORY,
				fieldExpressionPerCoordinate);
	}

	/**
	 * Helper method to extract field paths using the Drillthrough's field dependency names
	 * @param fieldNames fieldNames to retrieve the expressions
	 * @return the corresponding field expressions
	 */
	@SuppressWarnings("null")
	protected List<String> extractFieldExpression(Collection<String> fieldNames) {
		List<String> fieldExpression = new ArrayList<String>(fieldNames.size());

		final Map<String, String> map = session.getFieldInformations().getFieldExpressions();
		for (String fieldName : fieldNames) {
			// Names without an expression are skipped, so the result can be shorter than the
			// input.
			if (map.containsKey(fieldName)) {
				fieldExpression.add(map.get(fieldName));
			}
		}

		return fieldExpression;
	}

	/**
	 * Helper method to extract fieldpaths from a list of {@link ISelectionField}.
	 * @param fields the {@link ISelectionField}s
	 * @return the corresponding field expressions
	 */
	public static List<String> extractFieldExpression(List<ISelectionField> fields) {
		List<String> fieldExpression = new ArrayList<String>(fields.size());
		for (ISelectionField field : fields) {
			fieldExpression.add(field.getExpression());
		}
		return fieldExpression;
	}

	/**
	 * Helper method that returns only the visible {@link IDrillthroughHeader}s of a list
	 * of {@link IDrillthroughHeader}s. Null headers are kept.
	 * @param allHeaders The full list of {@link IDrillthroughHeader}s
	 *
	 * @return The list of {@link IDrillthroughHeader}s that are visible (as defined by
	 * {@link IDrillthroughHeader#isVisible()})
	 */
	public static List<IDrillthroughHeader> visibleHeaders(List<IDrillthroughHeader> allHeaders) {
		final List<IDrillthroughHeader> visibleHeaders = new ArrayList<IDrillthroughHeader>();    	

		for (IDrillthroughHeader header : allHeaders) {
			if (header == null) {
				visibleHeaders.add(null);
				continue;
			}
			if (header != null && header.isVisible()) {
				visibleHeaders.add(header);
			}
		}    	

		return visibleHeaders;
	}
	
	/**
	 * @return the default formatter.
	 */
	public static IFormatter getDefaultFormatter() {
        @SuppressWarnings("unchecked")
		final IExtendedPlugin<IFormatter> extendPlugin = Registry.getExtendedPlugin(IFormatter.class);
        if (extendPlugin!=null) {
            @SuppressWarnings("unchecked")
            final IFactory<IFormatter> factory = extendPlugin.valueOf("TO_STRING");
            if (factory != null) {
                return factory.create();
            }
        }
		return ToStringFormatter.INSTANCE;
	}

	/**
	 * Get the formatters from the schema description using a Cube formatter
	 *
	 * @param cubeFormatter the cube formatter
	 * @param headers The ordered list of headers.
	 * @return the formatters
	 */
	public static IFormatter[] getFormatters(ICubeFormatter cubeFormatter, Collection<IDrillthroughHeader> headers) {
		
		List<String> headerNames = new ArrayList<String>(headers.size());
		for (IDrillthroughHeader h : headers) {
			if(null != h) {
				headerNames.add(h.getName());
			}else {
				headerNames.add(null);
			}
		}
		
		return getFormatters(headerNames, cubeFormatter);

	}

	/**
	 * Get the formatters from the schema description using a Cube formatter
	 *
	 * @param cubeFormatter the cube formatter
	 * @param headers The ordered list of headers.
	 * @return the formatters
	 */
	protected static IFormatter[] getFormatters(List<String> headers, ICubeFormatter cubeFormatter) {

		IFormatter[] formatters = new IFormatter[headers.size()];
		// Every position starts with ToString, so null headers and unmatched names still get a
		// formatter.
		Arrays.fill(formatters, ToStringFormatter.INSTANCE);
		Map<String, IFormatter> formattersMap = getFormatters(cubeFormatter);
		for (int i = 0; i < formatters.length; i++) {
			// Formatters are matched on the external header name, so a suffixed name such as
			// "abc_2" finds none and keeps ToString.
			final IFormatter f = formattersMap.get(headers.get(i));
			if(null != f) {
				formatters[i] = f;
			}
		}
		return formatters;
	}

	/**
	 * This method extracts formatters for each field names and custom drillthrough post processors.
	 * 
	 * @param cubeFormatter the cube formatter
	 *
	 * @return Map which associates field/post processor names to {@link IFormatter}s
	 */
	public static Map<String, IFormatter> getFormatters(ICubeFormatter cubeFormatter) {
		final Map<String, IFormatter> formatters;
		
		Map<String, IFormatter> map = cubeFormatter.getFormatters();
		if(map != null) {
			formatters = new HashMap<String, IFormatter>();
			for (Map.Entry<String, IFormatter> entry : map.entrySet()) {
				Matcher matcher = pattern.matcher(entry.getKey());
				if (matcher.find()) {
					final String group = matcher.group(1);
					final int index = group.lastIndexOf(SEP);
					// Drops the part after the last '.', so "abc.xyz" maps to header "abc".
					// Without a '.' the whole group is used.
					final String header = index != -1 ? group.substring(0, index) : group;
					// When several keys resolve to the same header, the last one iterated wins.
					formatters.put(header, entry.getValue());
				}
			}
		} else {
			formatters = Collections.emptyMap();
		}

		return formatters;
	}

	/**
	 * Extract a {@link IDrillthroughColumn} name from an internal name created with suffixes.
	 * For instance, a caption generated by a {@link ICalculatedDrillthroughColumnSet} will have an internal name containing a suffix.
	 * This suffix needs to be removed to get the real drillthrough column attached.
	 *
	 * @param internalName an internal column name potentially having a suffix
	 * @return the drillthrough column name related to the given internal name
	 */
	protected static String extractInternalPostProcessedPropertyName(String internalName) {
		final List<String> availablePluginKey = Arrays.asList("CaptionDrillthroughColumn",
				"NameDrillthroughColumn",
				"MemberValueDrillthroughColumn");
		final String pluginKey;

		String p = null;
		for (Iterator<String> it = availablePluginKey.iterator(); it.hasNext() && p == null;) {
			final String tempP = it.next();
			// The first key found in list order is used, even if a later key also appears in the
			// name.
			if (internalName.contains(tempP)) {
				p = tempP;
			}
		}
		pluginKey = p;

		if (pluginKey != null) {
			// The name is cut at the first "." followed by the key. For example,
			// "Desk.NameDrillthroughColumn" gives "Desk". If the key is not preceded by '.', the
			// name is returned unchanged.
			final int ind = internalName.indexOf(SEP + pluginKey);
			if (ind >= 0) {
				return internalName.substring(0, ind);
			}
		}

		return internalName;
	}

	/**
	 * Builds the external header name, suffixed with the occurrence number when the name is repeated.
	 * @param name the header name
	 * @param nbOfOccurences the number of occurrences of this name so far
	 * @return the external header name
	 */
	public static String buildExternalHeaderName(String name, int nbOfOccurences) {
		// For example, ("Desk", 1) gives "Desk" and ("Desk", 3) gives "Desk_3".
		return nbOfOccurences > 1 ? name + "_" + nbOfOccurences : name;
	}
}
