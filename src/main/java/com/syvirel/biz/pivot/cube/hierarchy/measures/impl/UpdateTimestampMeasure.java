package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.ITimestamp;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.definitions.INativeMeasureDescription;
import com.syvirel.biz.pivot.definitions.impl.NativeMeasureDescription;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.Registry;

/**
 * A measure dedicated to indicate the (most recent) timestamp of a cell.
 *
 *
 */
public class UpdateTimestampMeasure extends AggregatedMeasure<Object, ITimestamp> {

	/** Serial version UID. */
	private static final long serialVersionUID = 831080115886353261L;

	/**
	 * Constructor.
	 *
	 * @param property A measure active property.
	 */
	public UpdateTimestampMeasure(IProperty property) {
		// The name, the field and the TIMESTAMP aggregation function are fixed, so every instance
		// is named "update". The function is looked up from the registry at construction.
		super(
				"update",
				"update.TIMESTAMP", Types.TYPE_OBJECT,
				// Look for the timestamp aggregation function.
				Registry.getPlugin(IAggregationFunction.class).valueOf("TIMESTAMP"),
				property);
	}

	/**
	 * Constructor.
	 *
	 * @param property A measure active property.
	 * @param desc description providing the folder, group and visibility
	 */
	public UpdateTimestampMeasure(IProperty property, INativeMeasureDescription desc) {
		// Only folder, group and visibility come from desc. The name, field and function are the
		// same as in the other constructor.
		super(
			"update",
			"update.TIMESTAMP", Types.TYPE_OBJECT,
			// Look for the timestamp aggregation function.
			Registry.getPlugin(IAggregationFunction.class).valueOf("TIMESTAMP"),
			property,
			desc.getFolder(), desc.getGroup(), desc.isVisible());
	}

	@Override
	public AggregatedMeasure<Object, ITimestamp> clone() {
		// Folder, group and visibility go through a fresh description because the constructor only
		// accepts them from one.
		INativeMeasureDescription nativeMeasureDescription = new NativeMeasureDescription();
		nativeMeasureDescription.setFolder(getFolder());
		nativeMeasureDescription.setGroup(getGroup());
		nativeMeasureDescription.setVisible(isVisible());
		// The copy gets its own clone of the property instead of sharing this measure's property.
		IProperty property = (IProperty) this.property.clone();
        AggregatedMeasure<Object, ITimestamp> clone = new UpdateTimestampMeasure(property, nativeMeasureDescription);
        // Properties and level info are not constructor arguments, so they must be set after
        // construction to make the copy match.
        clone.setProperties(getProperties());
        clone.setLevelInfo(getLevelInfo());
        return clone;
	}

}
