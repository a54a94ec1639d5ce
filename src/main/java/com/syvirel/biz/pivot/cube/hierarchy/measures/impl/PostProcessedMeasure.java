package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.selsaren.util.impl.QfsProperties;
import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessorCreationContext;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Default implementation of {@link IPostProcessedMeasure}.
 *
 * @see AggregatedMeasure
 *
 * @param <AggregatedType>
 *            the type of data over which the processed measure is built
 */
@SuppressWarnings("serial")
@com.syvirel.fwk.QuartetType(intf = IPostProcessedMeasure.class, description = "Post-processed measure")
public class PostProcessedMeasure<AggregatedType> extends AMeasureMember implements IPostProcessedMeasure<AggregatedType> {

    /** Serial version UID */
    private static final long serialVersionUID = -901688750485515434L;

    /**
     * Name of the post processor, which is the measure name
     */
    protected final String postProcessorName;

    /** Id of the post processor plugin */
    protected final String postProcessorPluginKey;

    /** Context dependencies (cached). */
    protected Set<Class<? extends IContextValue>> contextDependencies;

    /** List of continuous query handler keys (cached). */
    protected List<String> continuousQueryHandlerKeys;

    /**
     * The current post processor which has to be initialize.
     */
    protected IPostProcessor<?> initPostProcessor;

    /** Folder */
    protected final String folder;

    /** Measure group */
    protected final String measuregroup;

    /** Level information, auto-wired by the engine */
    protected ILevelInfo levelInfo;

    /** Output data type of the post processor */
    protected int dataType;

    /** Visible */
    protected final boolean visible;



    /**
     * Constructor
     *
     * @param postProcessor
     *            the post processor instance
     * @param properties
     *            the properties of the measure.
     */
    public PostProcessedMeasure(IPostProcessor<?> postProcessor, Properties properties) {

        // Folder and group start as null and visibility as true. Properties must be set before
        // init, because init reads them.
        this(postProcessor.getName(), postProcessor.getType(), null, null, true);
        this.setProperties(properties);

        // The given post-processor is initialized right away. A QuartetException from that step
        // surfaces as QuartetRuntimeException.
        prepareInit(postProcessor);
        safeInit(this);
    }

    /**
     * Constructor
     *
     * @param name
     *            Measure name.
     * @param postProcessorPluginKey
     *            Id of the post processor plugin.
     * @param folder
     *            Measure folder.
     * @param measuregroup
     *            Measure group.
     * @param visible
     *            Whether the measure must be visible by default.
     *
     */
    public PostProcessedMeasure(String name, String postProcessorPluginKey, String folder, String measuregroup,
            boolean visible) {
        // The measure name also serves as the post-processor name passed to the plugin factory.
        super(name);

        this.postProcessorName = name;
        this.postProcessorPluginKey = postProcessorPluginKey;
        this.folder = folder;
        this.measuregroup = measuregroup;
        this.visible = visible;
    }


    @Override
    public void prepareInit(IPostProcessor<?> postProcessor) {
        // Held only until the next init() call, which clears it whether or not it succeeds.
        this.initPostProcessor = postProcessor;
    }

    /**
     * Initializes the post processor.
     *
     * @throws QuartetException
     *             Any exception that occurs during post processor initialization.
     */
    @Override
    public void init() throws QuartetException {

        IPostProcessor<?> postProcessor = this.initPostProcessor;

        // The finally block drops the pending post-processor even when init throws. Retrying
        // therefore needs another prepareInit first.
        try {

            if (postProcessor == null) {
                // With nothing pending, init does nothing: the data type and cached lists keep
                // their earlier values.
                return;
            }

            // Init post processor from the properties of the measure
            postProcessor.init(QfsProperties.clone(properties));

            // Once initialized, we get the data type it will provide
            this.dataType = postProcessor.getOutputType();

            // The caches are filled once, when both are still null. A later init updates the data
            // type but keeps the first dependencies and handler keys. Clones copy the caches, so
            // they also skip this step.
            if (this.contextDependencies == null && this.continuousQueryHandlerKeys == null) {

                initContextDependencies(postProcessor);
                initContinuousQueryHandlerKeys(postProcessor);
            }

        } finally {

            // Eventually let the post processor be garbaged
            this.initPostProcessor = null;
        }
    }

    protected void initContextDependencies(IPostProcessor<?> postProcessor) {
        // Sub-cube properties, as-of epoch and branch are always included, whatever the
        // post-processor declares.
        this.contextDependencies = new HashSet<>();

        // Dependencies included by default.
        this.contextDependencies.add(ISubCubeProperties.class);
        this.contextDependencies.add(IAsOfEpoch.class);
        this.contextDependencies.add(IBranch.class);

        // Add post processor dependencies to the context.
        final Set<Class<? extends IContextValue>> postProcessorDependencies = postProcessor.getContextDependencies();
        if (postProcessorDependencies != null) {
            this.contextDependencies.addAll(postProcessorDependencies);
        }
        // Validate context dependencies
        if (this.contextDependencies.contains(IQueryCache.class)) {
            // The check runs after the post-processor's own dependencies are merged, so declaring
            // IQueryCache makes init fail.
            throw new QuartetRuntimeException(
                    "Measure " + getName() + " exposes a forbidden dependency to the query cache");
        }
    }

    protected void initContinuousQueryHandlerKeys(IPostProcessor<?> postProcessor) {
        final List<String> handlerKeys = postProcessor.getContinuousQueryHandlerKeys();
        if (handlerKeys != null && !handlerKeys.isEmpty()) {
            // Copied, so later changes to the post-processor's list do not reach this measure.
            this.continuousQueryHandlerKeys = new ArrayList<>(handlerKeys);
        } else {
            this.continuousQueryHandlerKeys = Collections.emptyList();
        }
    }

    /**
     * Turns the checked QuartetException into an unchecked one for the constructor and the lazy
     * getters.
     */
    protected final static void safeInit(PostProcessedMeasure<?> measure) {
        try {
            measure.init();
        } catch (QuartetException ex) {
            throw new QuartetRuntimeException(ex);
        }
    }

    /**
     * Creates a new post processor from the registered post processor plugin.
     *
     * @param postProcessorCreationContext
     *            the context to use while the post processor is created.
     *
     * @return the created post processor
     */
    @Override
    public IPostProcessor<? extends AggregatedType> createPostProcessor(IPostProcessorCreationContext postProcessorCreationContext) {

        // An unknown plugin key throws IllegalArgumentException naming both the measure and the
        // key.
        IFactoryValue<IPostProcessor> factoryValue = (IFactoryValue) Registry.getExtendedPlugin(IPostProcessor.class).valueOf(this.postProcessorPluginKey);
        if (factoryValue == null) {
            throw new IllegalArgumentException(MessageUtil.formMessage("activepivot-core", "EXC_DEF_UNKNOWN_POSTPROC", this.name, this.postProcessorPluginKey));
        }

        // Each call builds a new post-processor named after the measure. It is not initialized
        // here.
        IPostProcessor<? extends AggregatedType> postProcessor = (IPostProcessor<? extends AggregatedType>) factoryValue.create(this.postProcessorName, postProcessorCreationContext);

        return postProcessor;
    }

    @Override
    public String getPostProcessorType() {
        return this.postProcessorPluginKey;
    }

    @Override
    public List<String> getContinuousQueryHandlerKeys() {
        // This triggers init only if a post-processor is pending. Otherwise init returns early and
        // null is returned.
        if (this.continuousQueryHandlerKeys == null) {
            safeInit(this);
        }
        return this.continuousQueryHandlerKeys;
    }

    @Override
    public Set<Class<? extends IContextValue>> getContextDependencies() {
        if (this.contextDependencies == null) {
            safeInit(this);
        }
        return this.contextDependencies;
    }

    /**
     * @return The folder.
     */
    public String getFolder() {
        return this.folder;
    }

    /**
     * @return The group.
     */
    public String getGroup() {
        return this.measuregroup;
    }

    /**
     * @return Whether the measure is visible.
     */
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public int getDataType() {
        // Holds 0 until init or setDataType sets it.
        return this.dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    @Override
    public PostProcessedMeasure<AggregatedType> clone() {
        final PostProcessedMeasure<AggregatedType> clone = new PostProcessedMeasure<AggregatedType>(this.postProcessorName, this.postProcessorPluginKey, getFolder(), getGroup(),
                isVisible());
        clone.setProperties(getProperties());
        // The level info reference is carried over. The data type and pending post-processor are
        // not, so a clone reports 0 until it is initialized or set.
        clone.setLevelInfo(getLevelInfo());
        // Reuse cached properties if possible to not trigger auto-init (we do a shallow copy of the collections so
        // as not to alter the original collections)
        clone.contextDependencies = this.contextDependencies != null ? new HashSet<>(this.contextDependencies) : null;
        clone.continuousQueryHandlerKeys = this.continuousQueryHandlerKeys != null ? new ArrayList<>(this.continuousQueryHandlerKeys)
                : null;
        return clone;
    }

    public IHierarchyInfo getHierarchyInfo() {
        // Throws NullPointerException if no level info has been wired yet.
        return getLevelInfo().getHierarchyInfo();
    }

    /** Set Level Info, to wire this member to its hierarchy and level */
    @Override
    public void setLevelInfo(ILevelInfo info) {
        this.levelInfo = info;
    }

    /** Get level information (to be auto-wired) */
    @Override
    public ILevelInfo getLevelInfo() {
        return levelInfo;
    }
}
