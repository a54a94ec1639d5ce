package com.syvirel.biz.pivot.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionPostProcessor;
import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.impl.DatastoreSchemaDescriptionBuilder;
import com.selsaren.desc.impl.FieldDescription;
import com.selsaren.desc.impl.StoreDescription;
import com.selsaren.literal.ILiteralType;
import com.selsaren.literal.impl.LiteralType;
import com.selsaren.logging.MessagesCore;
import com.selsaren.multiversion.impl.KeepLastEpochPolicy;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IDatastoreSelectionSession;
import com.selsaren.store.IReadableDatastore;
import com.selsaren.store.build.IDatastoreBuilder;
import com.selsaren.store.build.impl.DatastoreBuilder;
import com.selsaren.store.impl.DatastoreSelectionSession;
import com.selsaren.store.part.impl.PartitioningParser;
import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;
import com.selsaren.store.selection.impl.CompositeSelection;
import com.selsaren.store.selection.impl.SelectionField;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IFilterDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.definitions.impl.ActivePivotDatastorePostProcessor;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;
import com.syvirel.biz.pivot.impl.ActivePivotSchema.ActivePivotContainer;
import com.syvirel.biz.pivot.source.ActivePivotSchemaSelectionMapping;
import com.syvirel.biz.pivot.source.IActivePivotSchemaSelectionMapping;
import com.syvirel.biz.pivot.source.IActivePivotSchemaSourceMapping;
import com.syvirel.biz.pivot.source.ISourceMapping;
import com.syvirel.biz.pivot.source.impl.SelectionMappingBuilder;
import com.syvirel.fwk.IPair;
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
import com.syvirel.fwk.filtering.impl.FalseCondition;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Construction sequence for {@link IActivePivotSchema ActivePivotSchemas}.
 */
public class ActivePivotSchemaBuilder {

    //CHECKSTYLE: OFF: VisibilityModifier check

    /** logger */
    private static final transient Logger LOGGER = MessagesCore.getLogger(ActivePivotSchemaBuilder.class);

    /** Store that the newly created ActivePivotSchema must reference */
    protected IReadableDatastore datastore;

    /** Id of the newly created ActivePivotSchema */
    protected final String schemaId;

    /** Active Pivot Schema description */
    protected final IActivePivotSchemaDescription description;

    //CHECKSTYLE: ON: VisibilityModifier check

    /**
     * Constructor
     *
     * @param schemaId The ID of the schema
     * @param description The description of the schema
     */
    public ActivePivotSchemaBuilder(String schemaId, IActivePivotSchemaDescription description) {
        this(null, schemaId, description);
    }

    /**
     * Constructor
     *
     * @param datastore To construct the {@link ActivePivotSchema} with (this is optional)
     * @param schemaId The ID of the schema
     * @param description The description of the schema
     */
    public ActivePivotSchemaBuilder(IReadableDatastore datastore, String schemaId, IActivePivotSchemaDescription description) {
        this.datastore = datastore;
        this.schemaId = schemaId;
        this.description = description;
    }

    /**
     * Build a {@link ActivePivotSchema} or a subclass from the provided {@link IActivePivotSchemaDescription}.
     *
     * If the {@link ActivePivotSchemaBuilder} was initialized with a {@link IDatastore} it will be inserted in the
     * {@link ActivePivotSchema} instance. Otherwise, a datastore will be created from the {@link IActivePivotSchema}
     * definition.
     *
     * @return active-pivot schema instance
     */
    public ActivePivotSchema build() {

        // ------ Datastore creation ------ //
        // List of fields referenced in any ActivePivotInstance
        ISelectionDescription selectionDescription = null;
        // List of ActivePivots included in the schema
        Map<String, ActivePivotContainer> activePivots = Collections.emptyMap();
        DatastoreSelectionSession session = null;

        if (willUseDatastore()) {

            // If the builder wasn't initialized with a datastore instance,
            // generate one according to the schema description.
            if (datastore == null) {
                // The generated datastore is kept in the field, so a later call to build on this
                // builder reuses it instead of creating another.
                LOGGER.info(MessageUtil.formMessage("activepivot-core", "NO_DATASTORE", schemaId));
                datastore = createGenericDatastore(createGenericDatastoreBuilder(), description, Collections.emptyMap(), ActivePivotDatastorePostProcessor.createFrom(description));
            }

            selectionDescription = description.getDatastoreSelection();
            final IActivePivotSchemaSourceMapping<?> sourceMapping = createSourceMapping(selectionDescription);

            // The same mapping feeds both the composite selection and the session, so source
            // indexes in the session line up with positions in the composite.
            session = new DatastoreSelectionSession(
                    datastore,
                    createCompositeSelection((IActivePivotSchemaSelectionMapping) sourceMapping),
                    (IActivePivotSchemaSelectionMapping) sourceMapping);


            // Pass each ActivePivotInstanceDescription to each of the pivots
            activePivots = new LinkedHashMap<>();

            // LinkedHashMap keeps the description order of the cubes. A repeated cube id replaces
            // the earlier container under that key.
            for (final IActivePivotInstanceDescription apid : description.getActivePivotInstanceDescriptions()) {
                final ActivePivotContainerBuilder containerBuilder = new ActivePivotContainerBuilder(apid, session);
                activePivots.put(apid.getId(), containerBuilder.build());
            }
        }

        // ------- ActivePivotSchema creation ------ //
        return (ActivePivotSchema) createActivePivotSchema(selectionDescription, session, activePivots);
    }

    /**
     * @return True if the constructed active-pivot schema requires a datastore.
     */
    protected boolean willUseDatastore() {
        // A datastore is needed when there is at least one local cube, and also when there are no
        // distributed cubes at all, so an empty schema still gets one. Only a schema made purely
        // of distributed cubes skips it; build then passes a null selection description, a null
        // session and an empty pivot map.
        return !description.getActivePivotInstanceDescriptions().isEmpty()
                || description.getDistributedActivePivotInstanceDescriptions().isEmpty();
    }

    /**
     * Utility method to generate a "generic" {@link IDatastore} implementation for a given
     * {@link IActivePivotSchemaDescription} definition.
     *
     * @param builder The datastore schema builder.
     * @param description The active-pivot schema description to build the datastore for.
     * @param fieldTypes Field name -> {@link ILiteralType} mapping
     * @param schemaPostProcessors optional datastore post processors
     *
     * @return A generated implementation of {@link IReadableDatastore} that contains all the columns required by the
     * schema
     */
    public static IDatastore createGenericDatastore(IDatastoreBuilder builder, IActivePivotSchemaDescription description, Map<String, ILiteralType> fieldTypes, IDatastoreSchemaDescriptionPostProcessor... schemaPostProcessors) {
        final ISelectionDescription selectionDescription = description.getDatastoreSelection();

        final List<String> fieldNames = new ArrayList<>();
        final List<IFieldDescription> fieldDescriptions = new ArrayList<>();

        for (final ISelectionField field : selectionDescription.getFields()) {

            final String[] path = SelectionField.extractPath(field);

            // The generic datastore is a single store, so every selection field must be a
            // single-segment path naming a column of that store.
            if (path.length != 1) {
                throw new IllegalArgumentException(MessageUtil.formMessage("activepivot-core", "EXC_INVALID_FIELD_GENERIC_DATASTORE", field));
            }

            final String fieldName = path[0];
            // Fields with no type in fieldTypes become Object. build passes an empty map, so every
            // generated column there is Object.
            ILiteralType fieldType = fieldTypes.get(fieldName);
            if (fieldType == null) {
                fieldType = LiteralType.getType("Object");
            }


            fieldNames.add(fieldName);
            fieldDescriptions.add(new FieldDescription(
                    fieldName,
                    fieldType.toString()));
        }

        final IStoreDescription storeDesc = new StoreDescription(
                selectionDescription.getBaseStore(),
                fieldNames,
                fieldDescriptions,
                IStoreDescription.StorageType.LINE.toString(),
                PartitioningParser.parsePartitioning("hash8(" + fieldNames.get(0) + ')')
                );

        final IDatastoreSchemaDescription schemaDesc = new DatastoreSchemaDescriptionBuilder().withStore(storeDesc).build();

        final IDatastoreBuilder.IBuildableDatastore dsBuilder = builder
                .setSchemaDescription(schemaDesc);
        // Guards against an explicit null array being passed as the varargs.
        if (schemaPostProcessors != null) {
            for (IDatastoreSchemaDescriptionPostProcessor postProcessor : schemaPostProcessors) {
                dsBuilder.addSchemaDescriptionPostProcessors(postProcessor);
            }
        }
        return dsBuilder.build();
    }

    /**
     * Factory method to create a new {@link IDatastoreBuilder}. May be used to add datastore schema post-processors.
     *
     * @return a new Datastore Builder.
     * @see #createGenericDatastore(IDatastoreBuilder, IActivePivotSchemaDescription, Map,
     * IDatastoreSchemaDescriptionPostProcessor...)
     */
    protected IDatastoreBuilder createGenericDatastoreBuilder() {
        // Keeps only the last epoch, discarding older ones at commit rather than when triggered by
        // garbage collection.
        return new DatastoreBuilder()
                .setEpochManagementPolicy(new KeepLastEpochPolicy()
                        .setDiscardAtCommit(true)
                        .setDiscardTriggeredByGc(false));
    }

    /**
     * Instantiate an {@link IActivePivotSchema} using the registered plugin factory, if any.
     *
     * @param selectionDescription the datastore selection description
     * @param session the datastore selection session
     * @param activePivots the containers of the cubes, by id
     * @return the new {@link ActivePivotSchema}
     */
    protected IActivePivotSchema createActivePivotSchema(
            ISelectionDescription selectionDescription,
            DatastoreSelectionSession session,
            Map<String, ActivePivotContainer> activePivots) {

        List<? extends IDistributedActivePivotInstanceDescription> distributionDescriptions = description.getDistributedActivePivotInstanceDescriptions();
        // A null or empty list means no distribution.
        boolean useDistribution = distributionDescriptions != null && !distributionDescriptions.isEmpty();

        final String pluginKey;
        if (!useDistribution) {
            pluginKey = "ActivePivotSchema";
        } else {
            pluginKey = "ActivePivotSchemaDist";
        }
        IFactoryValue<IActivePivotSchema> factory = Registry.getExtendedPlugin(IActivePivotSchema.class).valueOf(pluginKey);
        // A missing factory is tolerated only without distribution, where ActivePivotSchema is
        // built directly. The distributed schema cannot be created without a registered factory.
        if (factory == null) {
            if (!useDistribution) {
                // No factory is required when no distribution is used
                return new ActivePivotSchema(
                        this.schemaId,
                        activePivots,
                        session,
                        selectionDescription);
            } else {
                throw new QuartetRuntimeException("Cannot find a factory for the following plugin value " + IActivePivotSchema.class + " with key '" + pluginKey + "'");
            }
        } else {
            if (!useDistribution) {
                // Without distribution, the distribution descriptions are not passed
                return factory.create(
                        schemaId,
                        activePivots,
                        session,
                        selectionDescription);
            } else {
                return factory.create(
                        schemaId,
                        activePivots,
                        distributionDescriptions,
                        session,
                        selectionDescription);
            }
        }
    }

    /**
     * Creates a composite of the sources of a {@link IActivePivotSchemaSourceMapping source mapping}.
     *
     * @param mapping {@link IActivePivotSchemaSelectionMapping Source mapping} between a set of {@link IActivePivotInstance cubes} and their
     * subsetting selections.
     *
     * @return {@link ICompositeSelection Composite} of the selections listed in the {@code mapping}.
     */
    public static ICompositeSelection createCompositeSelection(IActivePivotSchemaSelectionMapping mapping) {

        // Sub-selections are placed in source index order, so position i in the composite is
        // source i of the mapping.
        final int cnt = mapping.getSourceCount();
        final ISelection[] subSelections = new ISelection[cnt];

        for (int i = 0; i < cnt; i++) {
            subSelections[i] = mapping.getSource(i);
        }

        return new CompositeSelection(Arrays.asList(subSelections));
    }


    /**
     * Create an {@link IActivePivotSchemaSourceMapping} from a {@link ISelectionDescription}.
     *
     * @param selectionDescription - selection description
     * @return source mapping
     */
    @SuppressWarnings("unchecked")
    protected IActivePivotSchemaSourceMapping<?> createSourceMapping(final ISelectionDescription selectionDescription) {
        final Map<String, ICondition> conditions = new HashMap<>();

        final String globalBaseStore = selectionDescription.getBaseStore();

        // Collect field indexed by their name
        final Map<String, ISelectionField> selectionFields = new HashMap<>(selectionDescription.getFields().size());
        // Fields are indexed by name. If two fields share a name, the last one wins.
        for (final ISelectionField field : selectionDescription.getFields()) {
            selectionFields.put(field.getName(), field);
        }

        // Create a first builder that will gather the list of fields used by a source
        final SelectionMappingBuilder builder = createSelectionMappingBuilder(globalBaseStore, datastore);
        // Add fact field selection
        final int factSelectionIndex = builder.contribute(ActivePivotSchemaSelectionMapping.FACT_LISTENER_KEY, selectionDescription.getFields(), null);

        // loop over Active pivot instance description
        for (final IActivePivotInstanceDescription desc : description.getActivePivotInstanceDescriptions()) {
            try {
                // Auto-factless setting of this active-pivot
                final boolean autoFactless = desc.getActivePivotDescription().isAutoFactlessHierarchies();

                // Filter for that Cube
                final IFilterDescription filter = desc.getFilterDescription();
                final ICondition cond;
                if (filter != null) {
                    filter.validate();
                    cond = filter.getCondition();
                } else {
                    cond = null;
                }
                final String cubeName = desc.getId();
                // Cubes without a filter are stored with a null condition, and redirectConditions
                // keeps that null.
                conditions.put(cubeName, cond);

                // loop over dimension
                int ordinal = 1;
                for (final IAxisDimensionDescription dim : desc.getActivePivotDescription().getAxisDimensions().getValues()) {
                    try {
                        // loop over hierarchy
                        for (final IAxisHierarchyDescription hier : dim.getHierarchies()) {
                            try {
                                // contribute one or several hierarchies
                                if ("Axis".equals(hier.getPluginKey()) && !isLinkedToBaseStore(description.getDatastoreSelection().getBaseStore(), hier)) {
                                    // Linked hierarchy: its fields come from another store
                                    final String storeName = hier.getProperties().getProperty("storeName");
                                    final List<ISelectionField> fields = getFieldsFromLevelProperties(hier.getLevels());
                                    ICondition rewrittenCond;
                                    try {
                                        // The linked store's selection keeps only the part of the
                                        // cube filter that concerns its fields. Unlike
                                        // auto-factless hierarchies there is no fallback, so a
                                        // filter that cannot be split fails the build.
                                        rewrittenCond = rewriteConditionForHierarchy(cond, new HashSet(CompositeSelection.toFieldNames(fields)));
                                    } catch (ConfigurationException e) {
                                        throw new QuartetRuntimeException(e);
                                    }
                                    final IPair<String, Integer> key = new Pair<>(cubeName, ordinal);
                                    builder.contribute(storeName, key, fields, rewrittenCond);
                                } else {
                                    contributeHierarchy(hier, builder, selectionDescription, selectionFields, factSelectionIndex, cubeName, cond, autoFactless, ordinal);
                                }
                                ordinal += 1;
                            } catch (RuntimeException e) {
                                throw new QuartetRuntimeException(MessageUtil.formMessage("activepivot-core", "EXC_HIERARCHY_CONTRIBUTION",
                                        hier.getName()), e);
                            }
                        }
                    } catch (RuntimeException e) {
                        throw new QuartetRuntimeException(MessageUtil.formMessage("activepivot-core", "EXC_DIMENSION_CONTRIBUTION",
                                dim.getName()), e);
                    }
                } // loop over dimension
            } catch (RuntimeException e) {
                throw new QuartetRuntimeException(MessageUtil.formMessage("activepivot-core", "EXC_CUBE_CONTRIBUTION", desc.getId()), e);
            }
        } // loop over Active pivot instance description

        // Cube filters are written against the schema fields, so they are redirected to the
        // accessors of the fact selection.
        final ISourceMapping<ISelection, IPair<String, Integer>> sourceMapping = builder.build();
        return new ActivePivotSchemaSelectionMapping(
                sourceMapping,
                factSelectionIndex,
                redirectConditions(conditions, sourceMapping, factSelectionIndex));
    }

    /**
     * Tests if the given hierarchy description corresponds to a dimension linked to the main base store (<code>true</code>),
     * or to a linked hierarchy (<code>false</code>).
     * Also checks some consistency of the metadata.
     *
     * @param mainBaseStore The name of the main base store
     * @param hier Description of the hierarchy to test
     *
     * @return <code>true</code> if the hierarchy is linked to the main base store, <code>false</code> if it is a linked hierarchy
     */
    public static boolean isLinkedToBaseStore(String mainBaseStore, IAxisHierarchyDescription hier) {
        final String storeName = getProperty(hier.getProperties(), "storeName");
        if (storeName == null) {
            // Not a linked hierarchy: its levels must not name a field of another store
            for (IAxisLevelDescription lvl : hier.getLevels()) {
                if (getProperty(lvl.getProperties(), "fieldName") != null) {
                    throw new IllegalArgumentException("Hiearchy " + hier.getName() + ", Level " + lvl.getLevelName() + ": " + "Property "
                            + "fieldName"
                            + " can only be used when the hierarchy is based on another store than the main base store ");
                }
            }
            return true;
        }

        // A Linked Hierarchy -> it should not be the base store
        if (mainBaseStore.equals(storeName)) {
            throw new IllegalArgumentException("The store " + storeName + " given in " + "storeName"
                    + " property of hierarchy " + hier.getName() + " is main base store");
        }

        final Boolean factless = hier.isFactless();
        // Null is accepted here, so an unset factless flag does not stop a linked hierarchy.
        if (null != factless && !factless) {
            throw new IllegalArgumentException("Hiearchy " + hier.getName() + ": Must be factless");
        }

        for (IAxisLevelDescription lvl : hier.getLevels()) {
            if (getProperty(lvl.getProperties(), "fieldName") == null) {
                throw new IllegalArgumentException("Hiearchy " + hier.getName() + ", Level " + lvl.getLevelName() + ": " + "Property "
                        + "fieldName" + " must be specified");
            }
        }
        return false;
    }

    /**
     * @param props the properties, may be <code>null</code>
     * @param key the property key
     * @return the property
     */
    protected static String getProperty(Properties props, String key) {
        // Null-safe lookup: missing properties read as an absent key.
        return null == props ? null : props.getProperty(key);
    }

    /**
     * @param levels the level descriptions
     * @return the list of selection fields defined by the given list of levels
     */
    protected List<ISelectionField> getFieldsFromLevelProperties(List<IAxisLevelDescription> levels) {
        // fieldName is taken as both the name and the expression of the selection field. Its
        // presence and non-null properties are guaranteed only by the checks in
        // isLinkedToBaseStore, since the assert runs only with assertions enabled.
        return QfsCollections.map(levels, lvl -> {
            final String field = lvl.getProperties().getProperty("fieldName");
            assert field != null;
            return new SelectionField(field, field);
        });
    }

    /**
     * Contributes the given hierarchy to the given builder
     * 
     * @param hier The description of the hierarchy
     * @param builder The builder
     * @param selectionDescription The datastore selection description
     * @param selectionFields The fields
     * @param factSelectionIndex  The index of the fact selection
     * @param cubeName The name of the cube
     * @param condition The condition instance applied to the cube or <code>null</code>
     * @param autoFactless auto-factless value at cube level
     * @param ordinal the ordinal of the hierarchy within the cube
     */
    protected void contributeHierarchy(
            IAxisHierarchyDescription hier,
            final SelectionMappingBuilder builder,
            ISelectionDescription selectionDescription,
            Map<String, ISelectionField> selectionFields,
            int factSelectionIndex,
            String cubeName,
            ICondition condition,
            boolean autoFactless, int ordinal) {
        // loop over levels
        final List<ISelectionField> hierFields = new ArrayList<>();
        // Only an explicit true forces factlessness; null and false do not.
        final boolean forceFactless = hier.isFactless() != null && hier.isFactless();
        boolean factless = fillHierarchyFields(hierFields, hier, autoFactless, forceFactless, selectionFields, cubeName);

        // Construct src key
        final IPair<String, Integer> key = new Pair<String, Integer>(cubeName, ordinal);
        ICondition rewrittenCond = null;
        // A factless hierarchy gets its own selection over its fields, filtered by the part of the
        // cube condition on those fields. If that part cannot be isolated, a forced factless
        // hierarchy is an error. An auto-factless one is downgraded with a warning and falls back
        // to the full fact fields.
        if (factless) {
            try {
                rewrittenCond = rewriteConditionForHierarchy(condition, new HashSet(CompositeSelection.toFieldNames(hierFields)));
            } catch (ConfigurationException e) {
                if (forceFactless) {
                    throw new QuartetRuntimeException("activepivot-core", "EXC_FACTLESS_HIERARCHY", hier, cubeName, condition, e.getMessage());
                }
                LOGGER.warning(MessageUtil.formMessage("activepivot-core", "WARNING_FACTLESS_HIERARCHY", hier, cubeName, condition, e.getMessage()));
                rewrittenCond = null;
                factless = false;
            }
        }
        if (factless) {
            final int selectionIndex = builder.contribute(key, hierFields, rewrittenCond);
            // The builder gave back the fact selection's index for this hierarchy, so a hierarchy
            // declared factless would not be factless, and it is rejected.
            if (forceFactless && selectionIndex == factSelectionIndex) {
                throw new QuartetRuntimeException("activepivot-core", "EXC_FACTLESS_BASE_STORE", hier.getName());
            }
        } else {
            // Non-factless hierarchies read all selection fields with no condition of their own;
            // the cube filter stays in the redirected condition map.
            builder.contribute(key, selectionDescription.getFields(), null);
        }
    }

    /**
     * Fills the given list with the fields of the hierarchy
     *
     * @param hierFields The list of fields to feed
     * @param hier The hierarchy description
     * @param autoFactless Auto-factless of cube
     * @param forceFactless Factlessness is enforced (value of factless)
     * @param selectionFields The fields accessible from the datastore
     * @param cubeName Name of the cube
     *
     * @return Factless value
     */
    protected boolean fillHierarchyFields(List<ISelectionField> hierFields, IAxisHierarchyDescription hier, boolean autoFactless, boolean forceFactless, Map<String, ISelectionField> selectionFields, String cubeName) {

        // The list must start empty, because factless hierarchies use its contents as their
        // selection fields.
        assert hierFields.size() == 0 : "There should not be any fields before arriving in this method, was " + hierFields;

        final boolean analysisHier = !"Axis".equals(hier.getPluginKey());
        // && binds tighter than ||, so this reads forceFactless || (isFactless() == null &&
        // autoFactless). An explicit false on the hierarchy overrides the cube's auto-factless
        // setting. For example, isFactless null with autoFactless true gives true, while
        // isFactless false with autoFactless true gives false.
        boolean factless = forceFactless || hier.isFactless() == null && autoFactless;

        // An analysis hierarchy with no levels has no fields to select, so it cannot be factless.
        // A forced factless one is an error; an auto-factless one is downgraded with a warning.
        if (analysisHier && hier.getLevels().isEmpty()) {
            // An empty analysis hierarchy cannot be factless.
            if (factless) {
                if (forceFactless) {
                    throw new QuartetRuntimeException("activepivot-core", "EXC_FACTLESS_ANALYSIS_HIERARCHY", hier.getName(), hier.getPluginKey(), cubeName);
                }
                LOGGER.warning(MessageUtil.formMessage("activepivot-core", "WARNING_FACTLESS_ANALYSIS_HIERARCHY", hier.getName(), hier.getPluginKey(), cubeName));
                factless = false;
            }
        } else {
            // Compute the list of referenced fields
            for (final IAxisLevelDescription level : hier.getLevels()) {
                // Levels are matched to selection fields by property name. A missing field is an
                // error for an Axis hierarchy but is silently skipped in an analysis hierarchy,
                // which can then end with fewer fields than levels.
                final ISelectionField field = selectionFields.get(level.getPropertyName());
                if (null == field) {
                    if (!analysisHier) {
                        // Only non-analysis hierarchies can throw an exception if the property is unknown
                        // A level based on an unknown field is simply ignored in an analysis hierarchy
                        throw new DescriptionException("activepivot-core", "EXC_UNKNOWN_FIELD_FOR_LEVEL", level.getPropertyName(), level.getLevelName(), selectionFields.keySet());
                    }
                } else {
                    hierFields.add(field);
                }
            }
        }
        return factless;
    }

    /**
     * Redirects the given conditions using the given source mapping.
     *
     * @param conditions The conditions
     * @param sourceMapping The source mapping
     * @param factSelectionIndex The index of the fact selection
     * @return The redirected conditions
     */
    protected Map<String, ICondition> redirectConditions(Map<String, ICondition> conditions, ISourceMapping<ISelection, IPair<String, Integer>> sourceMapping, int factSelectionIndex) {
        // Redirect accessors to the correct selections
        final Map<String, ICondition> redirectedConditions = new HashMap<>(conditions.size());
        for (final Map.Entry<String, ICondition> entry : conditions.entrySet()) {
            final String pivotName = entry.getKey();
            ICondition cond = entry.getValue();
            if (null != cond) {
                try {
                    cond = ActivePivotSchema.redirectCondition(cond, sourceMapping.getAccessors(factSelectionIndex));
                } catch (final QuartetException e) {
                    // The error names the cube whose filter could not be redirected.
                    throw new QuartetRuntimeException(e, "activepivot-core", "EXC_SCHEMA_INVALID_FILTER", pivotName);
                }
            }
            redirectedConditions.put(pivotName, cond);
        }
        return redirectedConditions;
    }

    /**
     * Creates a new {@link SelectionMappingBuilder}.
     *
     * @param gloabalBaseStore the global base store of the schema
     * @param ds the datastore of the active pivot schema
     * @return a new {@link SelectionMappingBuilder}
     */
    public SelectionMappingBuilder createSelectionMappingBuilder(String gloabalBaseStore, IReadableDatastore ds) {
        return new SelectionMappingBuilder(gloabalBaseStore, ds);
    }

    /**
     * Modifies the condition to make it applicable on a hierarchy having only a selection of the fields of a store.
     * Returns <code>null</code> when the condition can be removed for this hierarchy.
     *
     * @param condition the condition to rewrite or <code>null</code>
     * @param hierarchyFields Fields composing the hierarchy
     *
     * @return a rewritten condition (do not alter the original one)
     *
     * @throws ConfigurationException Exception thrown when the condition cannot be rewritten
     */
    public ICondition rewriteConditionForHierarchy(ICondition condition, Set<String> hierarchyFields) throws ConfigurationException {
        // A null condition means the cube has no filter, so there is nothing to carry over to the
        // hierarchy.
        if (condition == null) {
            return null;
        }
        // When no part of the condition touches the hierarchy fields, the rewrite is skipped and
        // null is returned, so conditions the recursive rewrite would reject only fail when they
        // actually concern this hierarchy.
        boolean needRewrite = checkConditionAppliesToHierarchy(condition, hierarchyFields, 0);
        return needRewrite ? rewriteConditionForHierarchy(condition, hierarchyFields, 0) : null;
    }

    /**
     * Tells whether any part of the condition concerns the given fields. A null condition never
     * applies, a FalseCondition always applies, and a logical condition applies when any child
     * does. Any other condition kind also counts as applying. Only the first element of each
     * property chain is compared with the field names. depth is only passed down.
     */
    protected static boolean checkConditionAppliesToHierarchy(ICondition condition, Set<String> hierarchyFields, int depth) {
        if (condition == null) {
            return false;
        } else if (condition instanceof FalseCondition) { // Always applies
            return true;
        } else if (condition instanceof ILogicalCondition) {
            final ILogicalCondition logCond = (ILogicalCondition) condition;
            for (final ICondition cond : logCond.getConditions()) {
                boolean doesApply = checkConditionAppliesToHierarchy(cond, hierarchyFields, depth + 1);
                if (doesApply) {
                    return true;
                }
            }
            return false;
        } else if (condition instanceof ISubCondition) {
            final ISubCondition subCond = (ISubCondition) condition;
            final IAccessor accessor = subCond.getAccessor();

            if (accessor instanceof ISingleAccessor) {
                final ISingleAccessor singleAccessor = (ISingleAccessor) accessor;
                final String fieldName = singleAccessor.getProperty().getPropertyChain().get(0).getExpression();
                return hierarchyFields.contains(fieldName);
            } else /* IMultipleAccessor assumed */ {
                final IMultipleAccessor multiAccessor = (IMultipleAccessor) accessor;
                final IProperty[] properties = multiAccessor.getProperties();
                for (int i = 0; i < properties.length; i++) {
                    final String fieldName = properties[i].getPropertyChain().get(0).getExpression();
                    boolean doesContain = hierarchyFields.contains(fieldName);
                    if (doesContain) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Recursive version of {@link #rewriteConditionForHierarchy(ICondition, Set)}.
     *
     * @param condition the condition to rewrite or <code>null</code>
     * @param hierarchyFields Fields composing the hierarchy
     * @param depth of the condition nested in other conditions
     * @return rewritten condition (see {@link #rewriteConditionForHierarchy(ICondition, Set)})
     * @throws ConfigurationException when the condition cannot be rewritten
     */
    @SuppressWarnings("unchecked")
    public static ICondition rewriteConditionForHierarchy(ICondition condition, Set<String> hierarchyFields, int depth) throws ConfigurationException {
        if (condition == null) {
            return null;
        } else if (condition instanceof ILogicalCondition && ((ILogicalCondition) condition).getType().equals("AND") && depth == 0) {
            // Only an AND at the top level (depth 0) is split into its parts. An AND nested
            // deeper, or any other logical condition, falls to the last branch and raises
            // ConfigurationException.
            final ILogicalCondition logCond = (ILogicalCondition) condition;
            final List<ICondition> condList = new ArrayList<>();
            for (final ICondition cond : logCond.getConditions()) {
                ICondition hierCond = rewriteConditionForHierarchy(cond, hierarchyFields, depth + 1);
                if (hierCond != null) {
                    condList.add(hierCond);
                }
            }
            // Kept parts are recombined into a new AND, so the original condition is never
            // altered. For example, AND(a = 1, b = 2) with hierarchy fields {a} gives just a = 1;
            // with fields {c} nothing is kept and null means no filter for this hierarchy.
            if (condList.size() > 1) {
                return Registry.getExtendedPlugin(ILogicalCondition.class).valueOf("AND").create(condList);
            } else if (condList.size() == 1) {
                return condList.get(0);
            }
            return null;
        } else if (condition instanceof ISubCondition) {
            final ISubCondition subCond = (ISubCondition) condition;
            final IAccessor accessor = subCond.getAccessor();

            if (accessor instanceof ISingleAccessor) {
                final ISingleAccessor singleAccessor = (ISingleAccessor) accessor;
                final String fieldName = singleAccessor.getProperty().getPropertyChain().get(0).getExpression();
                // A single-field condition on a field outside the hierarchy is dropped for this
                // hierarchy.
                if (!hierarchyFields.contains(fieldName)) {
                    return null;
                }
            } else /* IMultipleAccessor assumed */ {
                final IMultipleAccessor multiAccessor = (IMultipleAccessor) accessor;
                final IProperty[] properties = multiAccessor.getProperties();
                boolean hasOneOut = false;
                boolean hasOneIn = false;
                for (int i = 0; i < properties.length; i++) {
                    final String fieldName = properties[i].getPropertyChain().get(0).getExpression();
                    if (!hierarchyFields.contains(fieldName)) {
                        hasOneOut = true;
                    } else {
                        hasOneIn = true;
                    }
                }
                // A condition on several fields cannot be split when some of its fields are in the
                // hierarchy and some are not, so that mix is rejected. All fields in keeps it
                // whole; all fields out drops it.
                if (hasOneIn && hasOneOut) {
                    throw new ConfigurationException(
                            MessageUtil.formMessage("activepivot-core", "EXC_INVALID_CONDITION", condition),
                            MessageUtil.formMessage("activepivot-core", "CONFIG_CONDITION_RECOMMANDATION"));
                } else if (hasOneIn) {
                    return condition;
                } else {
                    // Reaching here with no fields at all would mean an accessor with no
                    // properties.
                    assert hasOneOut : "A multiple accessor cannot have 0 properties.";
                    return null;
                }
            }
        } else {
            // Any condition that is neither a top-level AND nor a sub-condition cannot be
            // rewritten.
            throw new ConfigurationException(
                    MessageUtil.formMessage("activepivot-core", "EXC_INVALID_CONDITION", condition),
                    MessageUtil.formMessage("activepivot-core", "CONFIG_CONDITION_RECOMMANDATION"));
        }
        return condition;
    }

    /**
     * Build a {@link ActivePivotContainer} from the {@link IActivePivotInstanceDescription}
     */
    public class ActivePivotContainerBuilder {
        
        /** Description of the ActivePivot to create */
        protected final IActivePivotInstanceDescription instanceDescription;

        /** The datastore selection session */
        protected final IDatastoreSelectionSession session;

        /**
         * Constructor
         *
         * @param description The active pivot description
         * @param session The datastore selection session
         */
        protected ActivePivotContainerBuilder(IActivePivotInstanceDescription description, IDatastoreSelectionSession session) {
            this.instanceDescription = description;
            this.session = session;
        }

        /**
         * Build the {@link ActivePivot} from this builder and wrap it inside a new {@link ActivePivotContainer}.
         *
         * @return Container
         */
        public ActivePivotContainer build() {
            final ActivePivotContainer container = new ActivePivotContainer(instanceDescription, session);
            // The pivot is created before the container is returned, so every container in the
            // schema map already holds its cube.
            container.createPivot();
            return container;
        }
    }
}
