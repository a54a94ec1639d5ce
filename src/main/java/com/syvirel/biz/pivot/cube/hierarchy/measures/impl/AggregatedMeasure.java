package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.Registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * Default implementation for {@link IAggregatedMeasure}s.
 * 
 * This implementation relies on an {@link IAggregationFunction} to expose the aggregation that it is modeling.
 * As an {@link IMeasureMember}, it extends an {@link AMeasureMember}.
 *
 * @param <I> Input type of the aggregation
 * @param <A> Output type of the aggregation
 */
@com.syvirel.fwk.QuartetType(intf = IAggregatedMeasure.class, description = "Aggregated measure")
public class AggregatedMeasure<I, A> extends AMeasureMember implements IAggregatedMeasure<I, A> {

	private static final long serialVersionUID = -8110191924247264346L;

	/**
	 * 
	 * The list of names of system native measures directly handled by ActivePivot.
	 * 
	 */
	public final static List<String> NATIVE_MEASURES_NAMES =
			Arrays.asList(new String[] {"contributors.COUNT",
					"update.TIMESTAMP"});

	/** List of the continuous query handler keys that this continuous query plugin can handle */
	protected final static List<String> continuousQueryHandlerKeys = new ArrayList<>();
	static {
		// Only STORED handlers are supported.
		continuousQueryHandlerKeys.add("STORED");
	}
	
	/**
	 * The name of the measure field in the fact table (the name of the column for ActivePivot).
	 */
	protected final String fieldName;

	/** The name of the folder to which the measure belongs */
	protected final String folder;
	/** The name of the measure group to which the measure belongs */
	protected final String measuregroup;
	
	/**
	 * The aggregation that this measure is associated with and that it is modelling.
	 */
	protected final IAggregation aggregation;
	
	/**
	 * The level information that this aggregation applies to
	 */
	protected ILevelInfo levelInfo;

	/**
	 * A property for the field of the measure.
	 */
	protected final transient IProperty property;
	
	/**
	 * Whether this measure should be visible to ActivePivot client applications.
	 */
	protected boolean visible;

	
	
	
	/**
	 * 
	 * Constructor. Instantiates and associates an {@link IAggregationFunction} plugin.
	 * 
	 * @param fieldName the name of the field on which to perform the aggregation
	 * @param measureName the name of the measure
	 * @param inputFieldDataType the data type of the input field
	 * @param pluginKey the key of the {@link IAggregationFunction} plugin to instantiate
	 * @param property property for the measure
	 */
	@SuppressWarnings("unchecked")
	public AggregatedMeasure(
			final String fieldName,
			final String measureName,
			final int inputFieldDataType,
			final String pluginKey,
			final IProperty property) {
		// The plugin is looked up by key in the Registry. Folder and group are left null and the
		// measure is visible.
		this(fieldName, measureName, inputFieldDataType,
				(IAggregationFunction) Registry.getPlugin(IAggregationFunction.class).valueOf(pluginKey),
				property, null, null, true);
	}

	/**
	 * 
	 * Constructor.
	 * 
	 * @param fieldName the name of the field on which to perform the aggregation
	 * @param measureName the name of the measure
	 * @param inputFieldDataType the data type of the input field
	 * @param aggregationFunction the aggregation function to use
	 * @param property property to use for the input field name in case it is virtual
	 */
	public AggregatedMeasure(
			final String fieldName,
			final String measureName,
			final int inputFieldDataType,
			final IAggregationFunction aggregationFunction,
			final IProperty property) {
		this(fieldName, measureName, inputFieldDataType,
				aggregationFunction, property, null, null, true);
	}

	/**
	 * 
	 * Constructor.
	 * 
	 * @param fieldName the name of the field on which to perform the aggregation
	 * @param measureName the name of the measure
	 * @param inputFieldDataType the data type of the input field
	 * @param aggregationFunction the aggregation function to use
	 * @param property property to use for the input field name in case it is virtual
	 * @param folder the name of the folder to which the measure belongs
	 * @param group the name of the group to which the measure belongs
	 * @param visible whether the measure is visible by default to ActivePivot client applications
	 */
	public AggregatedMeasure(
			final String fieldName,
			final String measureName,
			final int inputFieldDataType,
			final IAggregationFunction aggregationFunction,
			final IProperty property,
			final String folder,
			final String group,
			final boolean visible) {
		// The name is validated by AMeasureMember before the data type is checked.
		super(measureName);
		// Check the field type
		if (Types.isDictionary(inputFieldDataType)) {
			throw new IllegalStateException("Measures cannot aggregate dictionary codes: " + measureName);
		}
		
		this.fieldName = fieldName;
		this.folder = folder;
		this.measuregroup = group;
		
		// Create the aggregation
		this.aggregation = aggregationFunction.createAggregation(fieldName, inputFieldDataType);
		
		this.property = property;
		
		this.visible = visible;
	}

	@SuppressWarnings("unchecked")
	@Override
	public AggregatedMeasure<I, A> clone() {
		// The clone is rebuilt through the constructor instead of super.clone, so it gets a new
		// aggregation from the same function. The property and level info are shared with the
		// original.
		AggregatedMeasure<I, A> clone =
				new AggregatedMeasure<I, A>(
						getFieldName(),
						getName(),
						this.aggregation.getInputDataType(),
						this.aggregation.getAggregationFunction(), 
						this.property,
						getFolder(),
						getGroup(),
						isVisible());
		// setProperties stores the reference it is given, so the clone holds whatever object
		// getProperties returns.
		clone.setProperties(getProperties());
		clone.setLevelInfo(getLevelInfo());
		return clone;
	}
	
	@Override
	public IProperty getProperty() {
		return this.property;
	}

	@Override
	public String getFieldName() {
		return this.fieldName;
	}

	public boolean isVisible() {
		return this.visible;
	}

	@Override
	public IAggregation getAggregation() {
		return this.aggregation;
	}

	@Override
	public int getDataType() {
		return this.aggregation.getAggregatedDataType();
	}

	@Override
	public List<String> getContinuousQueryHandlerKeys() {
		return continuousQueryHandlerKeys;
	}

	@Override
	public Set<Class<? extends IContextValue>> getContextDependencies() {
		// A new set is built on every call, so callers may modify it without affecting other
		// measures.
		Set<Class<? extends IContextValue>> contextDependencies = new HashSet<>(4);
		contextDependencies.add(ISubCubeProperties.class);
		contextDependencies.add(IAsOfEpoch.class);
		contextDependencies.add(IBranch.class);
		return contextDependencies;
	}
	

	public String getFolder() {
		return this.folder;
	}

	public String getGroup() {
		return this.measuregroup;
	}
	
	public IHierarchyInfo getHierarchyInfo() {
		// levelInfo stays null until setLevelInfo is called. Calling this method before then
		// throws a NullPointerException.
		return getLevelInfo().getHierarchyInfo();
	}

	@Override
	public void setLevelInfo(final ILevelInfo info) {
		this.levelInfo = info;
	}

	@Override
	public ILevelInfo getLevelInfo() {
		return this.levelInfo;
	}

}
