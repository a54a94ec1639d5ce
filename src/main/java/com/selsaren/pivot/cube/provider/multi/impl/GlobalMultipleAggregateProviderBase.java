package com.selsaren.pivot.cube.provider.multi.impl;

import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderBase;
import com.selsaren.pivot.cube.provider.multi.IMultipleAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.IPartialProvider;
import com.selsaren.pivot.cube.provider.multi.IPartialProviderSelector;
import com.selsaren.store.IDatastoreAware;
import com.selsaren.store.IFilteredDatastoreSelectionSession;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.PartitioningUtil;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.selection.ISelection;
import com.selsaren.trove.impl.QIntSet;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.AggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.PartialProviderDefinition;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IFactoryValue;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

/**
 * Base static aggregate provider which masks multiple aggregated providers, one per
 * {@link IPartialProviderDefinition partial aggregate provider}.
 *
 */
public class GlobalMultipleAggregateProviderBase extends AGlobalAggregateProviderBase implements IMultipleAggregateProvider, IPartialProviderSelector {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Plugin Type */
	public static final String PLUGIN_TYPE = "MULTI";

	/** Filtered datastore session */
	protected final IFilteredDatastoreSelectionSession datastoreSession;

	/** Underlying provider definition */
	protected final IAggregateProviderDefinition definition;

	/** Underlying provider. */
	protected final IMultiVersionGlobalAggregateProvider underlyingProvider;

	/** All partial providers (to be queried in priority order) */
	protected final List<PartialAggregateProvider> partialProviders;

	/** Decides which partial provider should be used for answering a given query */
	protected final IPartialProviderSelector partialProviderSelector ;



	/**
	 * Constructor.
	 *
	 * @param dictionnaryProvider The {@link IHierarchicalMapping}
	 * @param hierarchies The list of {@link IMultiVersionHierarchy}
	 * @param definition The {@link IAggregateProviderDefinition}
	 * @param datastoreSession The {@link IFilteredDatastoreSelectionSession}
	 */
	public GlobalMultipleAggregateProviderBase(
			IHierarchicalMapping dictionnaryProvider,
			List<? extends IMultiVersionHierarchy> hierarchies,
			IAggregateProviderDefinition definition,
			IFilteredDatastoreSelectionSession datastoreSession) {
		super(dictionnaryProvider, hierarchies,
				definition.getProperties());
		// Initialize members
		this.partialProviderSelector = createPartialProviderSelector();
		this.datastoreSession = datastoreSession;
		this.definition = definition;
		// properties is the inherited field set by the super constructor from
		// definition.getProperties().
		this.underlyingProvider = createUnderlying(dictionnaryProvider, hierarchies, properties, datastoreSession);
		this.partialProviders = new ArrayList<>();

		// Create partial providers
		List<IPartialProviderDefinition> partials = this.definition.getPartialProviders();
		// This runs last because registration reads underlyingProvider and appends to
		// partialProviders. Definition order becomes priority order.
		for(IPartialProviderDefinition def : partials){
			registerPartialProvider(def);
		}
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	@Override
	public <ProviderType extends IPartialProvider> ProviderType selectProvider(
			Collection<? extends ProviderType> availableProviders, ILocation location, 
			Collection<? extends IMeasureMember> measures,
			ISubCubeProperties subCube) {
		return partialProviderSelector.selectProvider(availableProviders, location, measures, subCube);
	}

	@Override
	public void setContext(IActivePivotContext context) {
		super.setContext(context);
		underlyingProvider.setContext(context);
		for(PartialAggregateProvider  storage : partialProviders) {
			// Note : This is needed because the delegate cube provider is not explicitly created nor registered in
			// hierarchical multiplexer, as it is created internally and only used inside this storage.
			storage.getDelegate().setContext(context);
		}
	}

	public int getPartialProviderCount() {
		return partialProviders.size();
	}

	public IPartialAggregateProvider registerPartialProvider(
			IPartialProviderDefinition partialProviderDefinition) {
		// Validate scope.
		partialProviderDefinition = validatePartialProvider(partialProviderDefinition);
		Map<String, Map<String, String>> scope = partialProviderDefinition.getScope();

		// Get restricted levels.
		// This map maps each [dimension][hierarchy] to the ordinal of the
		// restricted level in this hierarchy regarding to the partial provider scope (or null).
		Map<String, Map<String, Integer>> restrictedLevels = new HashMap<>();
		IHierarchicalMapping mapping = underlyingProvider.getHierarchicalMapping();
		// Index 0 is skipped, so the first hierarchy of the mapping never appears in the
		// restriction map. validatePartialProvider starts at the same index.
		for (int i = 1; i < mapping.getHierarchyCount(); i++) {
			IHierarchyInfo originalHierarchy = mapping.getHierarchy(i);
			String dimension = originalHierarchy.getDimensionInfo().getName();
			String hierarchy = originalHierarchy.getName();
			Map<String, String> scopeByDim = scope.get(dimension);
			if (scopeByDim != null && scopeByDim.containsKey(hierarchy)) {
				String restrLevel = scopeByDim.get(hierarchy);
				if (restrLevel != null) {
					ILevelInfo level = null;
					for (ILevelInfo l : mapping.getLevels(i)) {
						if (restrLevel.equals(l.getName())) {
							level = l;
							break;
						}
					}
					// An unknown level name only logs a warning. The hierarchy is then left out of
					// the restriction map instead of failing registration.
					if (level == null) {
						logger.log(Level.WARNING, "UNKNOWN_LEVEL_IN_HIER", new Object[]{restrLevel, originalHierarchy.getName()});
					} else {
						HierarchiesUtil.addToMap(restrictedLevels, dimension, hierarchy, level.getOrdinal());
					}
				} else {
					// An explicit null level in the scope is recorded as a null restriction, the
					// same value used for slicers above.
					HierarchiesUtil.addToMap(restrictedLevels, dimension, hierarchy, null);
				}
			} else if (!ILevelInfo.ClassificationType.ALL.equals(mapping.getLevels(i).get(0).getClassificationType())) {
				HierarchiesUtil.addToMap(restrictedLevels, dimension, hierarchy, null);
				logger.log(Level.WARNING, "SLICER_CANNOT_BE_OMITTED", originalHierarchy.getName());
			}
		}

		// Create the delegate provider
		IMultiVersionGlobalAggregateProvider delegate = createDelegateProvider(partialProviderDefinition,
				restrictedLevels);

		// Register the storage.
		PartialAggregateProvider underlyingStorage = new PartialAggregateProvider(mapping, delegate);
		// Appended at the end, so a provider registered later has lower priority than those before
		// it.
		partialProviders.add(underlyingStorage);

		return underlyingStorage;
	}

	@Override
	public IPartitioning getPartitioning() {
		// This provider has no partitioning of its own. Per-delegate partitioning comes from
		// createPartialPartitioning.
		throw new UnsupportedOperationException();
	}


	//*** INTERNAL METHODS ***//


	/**
	 * @param delegate The partial aggregated provider
	 * @return The partitioning of the partial provider
	 */
	protected IPartitioning createPartialPartitioning(IMultiVersionGlobalAggregateProvider delegate) {
		// This assumes the fact source of the selection mapping is an ISelection. Any other source
		// fails this cast.
		String baseStoreId = ((ISelection) datastoreSession.getSelectionMapping().getFactSource()).getBaseStore();
		IStoreMetadata baseStoreMetadata = datastoreSession.getDatastore().getSchemaMetadata().getStoreMetadata(baseStoreId);
		IByteRecordFormat baseStoreRecordFormat = baseStoreMetadata.getStoreFormat().getRecordFormat();
		IPartitioning baseStorePartitioning = baseStoreMetadata.getPartitioning();

		TIntSet partitioningFields = new QIntSet(baseStorePartitioning.getPartitioningFields(), -1);
		Map<String, String> fieldNameToExpressionMap = datastoreSession.getFieldExpressions();
		TIntSet commonFields = new TIntHashSet();
		// Only base-store partitioning fields that the delegate's mapping also reads are kept.
		// Accessors whose expression resolves to no field index are skipped.
		for (IProperty accessor : delegate.getHierarchicalMapping().getAccessors()) {
			String name = accessor.getName();
			String fieldNameInDatastore = fieldNameToExpressionMap.get(name);
			int idx = baseStoreRecordFormat.getFieldIndex(fieldNameInDatastore);
			if (idx >= 0 && partitioningFields.contains(idx)) {
				commonFields.add(idx);
			}
		}

		// If no field is shared, the sub-partitioning is built from an empty field array.
		return PartitioningUtil.createSubPartitioning(baseStorePartitioning, commonFields.toArray());
	}

	/**
	 * @param mapping The {@link IHierarchicalMapping}
	 * @param mvHierarchies The hierarchies
	 * @param properties The underlying provider properties
	 * @param datastoreSession The {@link IFilteredDatastoreSelectionSession}
	 * @return The underlying provider
	 */
	protected static final IMultiVersionGlobalAggregateProvider  createUnderlying(
			IHierarchicalMapping mapping,
			List<? extends IMultiVersionHierarchy> mvHierarchies,
			Properties properties,
			IFilteredDatastoreSelectionSession datastoreSession) {
		// The default key is "JUST_IN_TIME" when the properties are null or lack
		// "underlyingProvider.pluginKey".
		String type = null != properties ?
				properties.getProperty("underlyingProvider.pluginKey", "JUST_IN_TIME") :
			    "JUST_IN_TIME";

		IFactoryValue<IMultiVersionGlobalAggregateProvider> factory = (IFactoryValue) Registry.getExtendedPlugin(IMultiVersionGlobalAggregateProvider.class).valueOf(type);

		AggregateProviderDefinition underlyingDefinition = new AggregateProviderDefinition(type);
		underlyingDefinition.setProperties(properties);

		// A null measure collection is passed here, while delegates receive their validated
		// measure list.
		return factory.create(mapping, mvHierarchies, underlyingDefinition, null, datastoreSession);
	}

	/**
	 * Create the delegate provider.
	 *
	 * @param partialProviderDefinition The {@link IPartialProviderDefinition} for creating the delegate provider
	 * @param restrictedLevels The map to be used for restricting in the underlying mapping
	 * @return The delegate provider to be used in the {@link PartialAggregateProvider}
	 */
	protected IMultiVersionGlobalAggregateProvider  createDelegateProvider(IPartialProviderDefinition partialProviderDefinition, Map<String, Map<String, Integer>> restrictedLevels) {

		IHierarchicalMapping childMapping = underlyingProvider.getHierarchicalMapping().restrictMapping(restrictedLevels);

		// Create the storage for the core epoch
		Properties childProperties;
		if(null != partialProviderDefinition.getProperties()){
			childProperties = partialProviderDefinition.getProperties();
			// The definition's Properties is cloned before "swap" is added, so the caller's object
			// is never mutated. A "swap" value already present wins over getSwap().
			if (childProperties.getProperty("swap") == null) {
				childProperties = (Properties)childProperties.clone();
				childProperties.setProperty("swap", Boolean.toString(partialProviderDefinition.getSwap()));
			}
		} else {
			childProperties = new Properties();
			childProperties.setProperty("swap", Boolean.toString(partialProviderDefinition.getSwap()));
		}
		String pluginKey = partialProviderDefinition.getPluginKey();
		IFactoryValue<IMultiVersionGlobalAggregateProvider> factory = (IFactoryValue) Registry.getExtendedPlugin(IMultiVersionGlobalAggregateProvider.class).valueOf(pluginKey);
		if(factory == null){
			// An unregistered plugin key fails registration before any delegate is created.
			throw new QuartetRuntimeException("activepivot-core", "EXC_DEF_UNKNOWN_AGGREGATE_PROVIDER", pluginKey);
		}
		AggregateProviderDefinition delegateProviderDefinition = new AggregateProviderDefinition(pluginKey);
		delegateProviderDefinition.setProperties(childProperties);
		Collection<String> definedMeasures = partialProviderDefinition.getMeasures();
		IMultiVersionGlobalAggregateProvider  delegate = factory.create(
				childMapping,
				mvHierarchies,
				delegateProviderDefinition,
				definedMeasures,
				datastoreSession);
		// The delegate copies the underlying provider's context at creation time. When called from
		// the constructor this may still be unset; later setContext calls refresh it.
		delegate.setContext(underlyingProvider.getContext());
		// The session is set again for IDatastoreAware delegates, in addition to being passed to
		// the factory.
		if (delegate instanceof IDatastoreAware) {
			((IDatastoreAware) delegate).setDatastoreSession(datastoreSession);
		}
		return delegate;
	}

	/**
	 * Validate the partial provider to be created.
	 *
	 * @param partialProviderDefinition The {@link IPartialProviderDefinition}
	 * @return The validated {@link IPartialProviderDefinition}
	 * @throws QuartetRuntimeException Reports any error in the {@link IPartialProviderDefinition}
	 */
	protected IPartialProviderDefinition validatePartialProvider(IPartialProviderDefinition partialProviderDefinition) throws QuartetRuntimeException{

		Map<String, Map<String, String>> scope = partialProviderDefinition.getScope();

		// Get the dimensions and their hierarchies from the mapping and store them in a map.
		// Complete with the leaf levels if the include is false or if the scope is null
		IHierarchicalMapping mapping = underlyingProvider.getHierarchicalMapping();
		int hierarchyCount = mapping.getHierarchyCount();
		Map<String, Map<String, List<? extends ILevelInfo>>> dimensions = new HashMap<>();
		boolean includeHierarchy = partialProviderDefinition.getIncludeHierarchies();
		Map<String, Map<String, String>> newScope = new HashMap<>();
		// When hierarchies are excluded, or no scope is given, every hierarchy starts at its
		// deepest level. Excluded entries are later cut back by validateLevel. With a null scope,
		// the result is every hierarchy at its leaf.
		boolean fill = !includeHierarchy || scope == null;
		for(int i = 1; i<hierarchyCount; i++){
			IHierarchyInfo originalHierarchy = mapping.getHierarchy(i);
			String dimension = originalHierarchy.getDimensionInfo().getName();
			String hierarchy = originalHierarchy.getName();
			List<? extends ILevelInfo> levels = mapping.getLevels(i);
			HierarchiesUtil.addToMap(dimensions, dimension , hierarchy, levels);
			if(fill){
				// Case only leaf level is required. Meaning keeping unselected levels.
				String level = levels.get(levels.size() - 1).getName();
				HierarchiesUtil.addToMap(newScope, dimension , hierarchy, level);
			}
		}

		// For each dimension declared in scope
		if(scope != null){
			for(Entry<String, Map<String, String> > scopeEntry : scope.entrySet()){
				String dimensionDefined = scopeEntry.getKey();
				// The set of hierarchies defined in the current dimension
				Set<Entry<String, String>> hierarchiesDefined = scopeEntry.getValue().entrySet();
				// This key marks hierarchies given without a dimension. Each of them must belong
				// to exactly one dimension.
				if(dimensionDefined.equals("NO_DIMENSION_DEFINED")){
					// Not dimension is defined so there is only one
					validateHierarchiesWithoutDimension(newScope,dimensions,hierarchiesDefined, includeHierarchy);
				} else {
					// Hierarchies Map for the dimension
					if(dimensions.containsKey(dimensionDefined)){
						validateHierarchiesWithDimension(newScope,dimensions,dimensionDefined,hierarchiesDefined, includeHierarchy);
					} else {
						// Every dimension named in the scope must exist in the underlying mapping.
						throw new QuartetRuntimeException("The dimension "+dimensionDefined+" used in the partial provider does not exist");
					}
				}
			}
		}

		Collection<String> newMeasures = null;
		// Validation of measures
		boolean includeMeasure = partialProviderDefinition.getIncludeMeasures();
		Collection<String> definedMeasures = partialProviderDefinition.getMeasures();
		List<? extends IAggregatedMeasure<?, ?>> allMeasures = underlyingProvider.getHierarchicalMapping().getAggregatedMeasureMembers();

		newMeasures = validateMeasures(definedMeasures,allMeasures,includeMeasure);

		// Only the plugin key, the normalized scope, the measures and the properties are carried
		// over. The swap setting is carried in a copy of the properties under "swap" when absent,
		// since later code reads everything else from this new object.
		Properties newProperties = partialProviderDefinition.getProperties() == null ? new Properties() : (Properties) partialProviderDefinition.getProperties().clone();
		if (newProperties.getProperty("swap") == null) {
			newProperties.setProperty("swap", Boolean.toString(partialProviderDefinition.getSwap()));
		}
		return new PartialProviderDefinition(partialProviderDefinition.getPluginKey(),newScope,newMeasures,newProperties);

	}

	/**
	 * @param levels The hierarchy levels
	 * @param level The level to find the ordinal for
	 * @return The ordinal of the level
	 */
	protected static int getOrdinalLevel(List<? extends ILevelInfo> levels, String level) {
		// -1 is returned when the level is null or no level has that name.
		int ordinal = -1;
		if(level != null){
			for (ILevelInfo lvl : levels) {
				if(lvl.getName().equals(level)){
					ordinal = lvl.getOrdinal();
					break;
				}
			}
		}
		return ordinal;
	}

	/**
	 * Validate that the level is included in the hierarchy levels and record it in the temporary scope storage.
	 *
	 * @param newScope The temporary storage of the {@link IPartialProviderDefinition} scope
	 * @param dimensionDefined The dimension to check
	 * @param hierarchy The hierarchy to check
	 * @param level The level to check
	 * @param hierarchies The list of levels by hierarchy
	 * @param includeHierarchy Inclusion of the levels of the hierarchies in the scope of the partial provider

	 */
	protected static void validateLevel(Map<String, Map<String, String>> newScope, String dimensionDefined,
			String hierarchy, String level, Map<String, List<? extends ILevelInfo>> hierarchies, boolean includeHierarchy) {
		List<? extends ILevelInfo> levels = hierarchies.get(hierarchy);
		int ordinal = getOrdinalLevel(levels,level);
		// In include mode a null level passes this check and is stored as null.
		if(ordinal == -1 && level != null){
			logger.severe("The hierarchy "+hierarchy+" in dimension "+dimensionDefined+" does not contain the level "+level);
			throw new QuartetRuntimeException("The hierarchy "+hierarchy+" in dimension "+dimensionDefined+" does not contain the level "+level);
		} else if(includeHierarchy){
			HierarchiesUtil.addToMap(newScope, dimensionDefined, hierarchy, level);
		} else {
			// Only reached when scope levels are excluded. The hierarchy is kept down to the level
			// just above the named one, which assumes list position equals ordinal. For example,
			// with levels at ordinals 0 to 3, naming the level at ordinal 2 keeps the name at
			// index 1. Naming ordinal 1 or 0, or passing a null level (ordinal -1), stores null.
			String levelFound = ordinal > 1 ? levels.get(ordinal-1).getName():null;
			// Keep up to the level before the one that appeared in the definition
			HierarchiesUtil.replaceInMap(newScope, dimensionDefined, hierarchy, levelFound);
		}
	}

	/**
	 * Validate the hierarchies included in the scope of the partial provider when no dimension is defined.
	 * This implies that we have the map [hierarchy][level] where for each hierarchy it's necessary to find the dimension
	 * and also to validate the associated level, added in the temporary scope storage.
	 *
	 * @param newScope The temporary storage of the {@link IPartialProviderDefinition} scope
	 * @param dimensions The list of existing dimensions with their hierarchies and levels
	 * @param hierarchiesDefined The hierarchies defined in the {@link IPartialProviderDefinition}
	 * @param includeHierarchy Inclusion of the levels of the hierarchies in the scope of the partial provider
	 */
	protected static void validateHierarchiesWithoutDimension(
			Map<String, Map<String, String>> newScope,
			Map<String, Map<String, List<? extends ILevelInfo>>> dimensions,
			Set<Entry<String, String>> hierarchiesDefined, boolean includeHierarchy) {
		// For each hierarchy defined it is necessary to know
		// the dimension it belongs
		for(Entry<String, String> hierEntry : hierarchiesDefined){
			String hierarchy= hierEntry.getKey();
			String level = hierEntry.getValue();
			String dimensionFound = null;
			for( Entry<String, Map<String, List<? extends ILevelInfo>>> dimEntry : dimensions.entrySet()){
				String dim = dimEntry.getKey();
				// Hierarchy list of the current dimension
				Set<String> hierarchyList= dimEntry.getValue().keySet();
				if(hierarchyList.contains(hierarchy)){
					// The second dimension containing the hierarchy throws. newScope was already
					// updated for the first one, but it is local to validatePartialProvider and is
					// discarded.
					if(dimensionFound != null){
						logger.severe("The hierarchy "+hierarchy+" belongs to two dimensions "+dim+" and "+dimensionFound);
						throw new QuartetRuntimeException("The hierarchy "+hierarchy+" belongs to two dimensions "+dim+" and "+dimensionFound);
					} else {
						dimensionFound = dim;
					}
					// The dimension if found we have to test if the level is in this hierarchy
					Map<String, List<? extends ILevelInfo>> hierarchies = dimensions.get(dimensionFound);
					validateLevel(newScope,dimensionFound,hierarchy,level,hierarchies, includeHierarchy);
				}
			}
			if(dimensionFound == null){
				throw new QuartetRuntimeException("No dimension is found for hierarchy "+hierarchy);
			}
		}
	}

	/**
	 * Validate the hierarchies included in the scope of the partial provider when a dimension is defined.
	 * This implies that we have the map [dimension][hierarchy][level] where for the dimension defined
	 * it is necessary to validate the hierarchies and associated level included in the temporary scope storage.
	 *
	 * @param newScope The temporary storage of the {@link IPartialProviderDefinition} scope
	 * @param dimensions The list of existing dimensions with their hierarchies and levels
	 * @param dimensionDefined The dimension to check
	 * @param hierarchiesDefined The hierarchies defined in the {@link IPartialProviderDefinition}
	 * @param includeHierarchy Inclusion of the levels of the hierarchies in the scope of the partial provider
	 */
	protected static void validateHierarchiesWithDimension(
			Map<String, Map<String, String>> newScope,
			Map<String, Map<String, List<? extends ILevelInfo>>> dimensions,
			String dimensionDefined,
			Set<Entry<String, String>> hierarchiesDefined, boolean includeHierarchy) {
		Map<String, List<? extends ILevelInfo>> hierarchies = dimensions.get(dimensionDefined);
		for (Entry<String, String> hierEntry : hierarchiesDefined) {
			String hierarchy = hierEntry.getKey();
			String level = hierEntry.getValue();
			if(hierarchies.containsKey(hierarchy)){
				validateLevel(newScope,dimensionDefined,hierarchy,level,hierarchies,includeHierarchy);
			}
			else {
				// Every hierarchy named under a dimension must exist in that dimension.
				throw new QuartetRuntimeException("The hierarchy "+hierarchy+" used in the partial provider does not exist");

			}
		}
	}

	/**
	 * @param definedMeasures The measures to check
	 * @param allMeasures The measures of the {@link IHierarchicalMapping}
	 * @param includeMeasure Inclusion of the levels of the hierarchies in the scope of the partial provider
	 * @return The list of measures used as scope
	 */
	protected static Collection<String> validateMeasures(
			Collection<String> definedMeasures,
			List<? extends IAggregatedMeasure<?,?>> allMeasures,
			boolean includeMeasure) {
		// Validation of measures
		Collection<String> newMeasures = null;
		// A null measure list yields null, not an empty set. This is different from an empty list,
		// which gives no measures in include mode and all of them in exclude mode.
		if(definedMeasures != null){
			newMeasures = new HashSet<>();
			for(IAggregatedMeasure<?, ?> measure:allMeasures){
				String measureName = measure.getName();
				// Include mode keeps the intersection with the mapping's measures, and exclude
				// mode keeps the complement. Names that match no aggregated measure are dropped
				// silently, and duplicates collapse in the set.
				if( (includeMeasure && definedMeasures.contains(measureName)) ||
						(!includeMeasure && !definedMeasures.contains(measureName))){
					newMeasures.add(measureName);
				}
			}
		}

		return newMeasures;
	}

	/**
	 * @return The {@link IFilteredDatastoreSelectionSession}
	 */
	public IFilteredDatastoreSelectionSession getDatastoreSession() {
		return this.datastoreSession;
	}

	/**
	 * @return The {@link IPartialProviderSelector}
	 */
	public static final IPartialProviderSelector createPartialProviderSelector() {
		// A new selector comes from the "DEFAULT" plugin on every call. It does not depend on
		// instance fields, so calling it first in the constructor is safe.
		return (IPartialProviderSelector) ((IFactoryValue) Registry.getRegistry().getExtendedPlugin(IPartialProviderSelector.class).valueOf("DEFAULT")).create();
	}

}
