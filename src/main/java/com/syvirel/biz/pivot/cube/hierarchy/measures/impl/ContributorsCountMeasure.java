/*
 * Builds the native "contributors.COUNT" measure, a COUNT aggregation over the "contributors"
 * field whose name matches one of AggregatedMeasure.NATIVE_MEASURES_NAMES. Folder, group and
 * visibility come either from the defaults of the shorter AggregatedMeasure constructor or from a
 * native measure description.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.selsaren.agg.IAggregationFunction;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.definitions.INativeMeasureDescription;
import com.syvirel.biz.pivot.definitions.impl.NativeMeasureDescription;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.Registry;

/**
 * 
 * A measure that counts the number of contributions in a cube.
 *
 */
public class ContributorsCountMeasure extends AggregatedMeasure<Object, Long> {
	
	private static final long serialVersionUID = 831080115886353261L;

	/**
	 * 
	 * Constructor.
	 * 
	 * @param property property to use.
	 */
	public ContributorsCountMeasure(IProperty property) {
		// The five-argument super constructor leaves folder and group null and makes the measure
		// visible.
		super("contributors", "contributors.COUNT", Types.TYPE_LONG,
				(IAggregationFunction) Registry.getPlugin(IAggregationFunction.class).valueOf("COUNT"), property);
	}
	
	/**
	 * 
	 * Constructor.
	 * 
	 * @param property native measure description property.
	 * @param description native measure description.
	 */
	public ContributorsCountMeasure(IProperty property, INativeMeasureDescription description) {
		super("contributors", "contributors.COUNT", Types.TYPE_LONG,
				(IAggregationFunction) Registry.getPlugin(IAggregationFunction.class).valueOf("COUNT"), property, description.getFolder(), description.getGroup(), description.isVisible());
	}
	
	/**
	 * This override keeps the clone a ContributorsCountMeasure; the inherited clone would build a
	 * plain AggregatedMeasure, which AMeasureMember.equals (comparing getClass) would treat as
	 * different from the original.
	 */
	@Override
	public AggregatedMeasure<Object, Long> clone() {
		// Folder, group and visibility can reach this class's constructor only through a
		// description, so a fresh one is filled with the current values.
		INativeMeasureDescription nativeMeasureDescription = new NativeMeasureDescription();
		nativeMeasureDescription.setFolder(getFolder());
		nativeMeasureDescription.setGroup(getGroup());
		nativeMeasureDescription.setVisible(isVisible());
		
		IProperty property = (IProperty) this.property.clone();
		
		AggregatedMeasure<Object, Long> clone =
				new ContributorsCountMeasure(property, nativeMeasureDescription);
		// Properties and level info are not constructor arguments, so they are copied onto the
		// clone afterwards.
		clone.setProperties(getProperties());
		clone.setLevelInfo(getLevelInfo());
		return clone;
	}
	
}
