package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;

import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Representation of a measure  as a leaf member.
 * <p/>- Stores the aggregatedValue associated to the level descriptions ({@link IAggregatedMeasure#getFieldName()}).
 */
public interface IMeasureMember extends IMember {

	/**
	 * Used as a {@link ContinuousQueryEventHandler} key for {@link IActivePivotInstanceDescription#getContinuousQueries() continuous queries} defined at measure level.
	 * So a continuous query using this key {@link IContinuousQuery#getHandlerKey()}, will trigger event when this measure is updated.
	 * 
	 * @return the continuousQueryHandler that should receive the measure update events
	 */
	List<String> getContinuousQueryHandlerKeys();
	
	/**
	 * Method called in order to know which contexts are useful to compute the value of the measure.
	 * This method will be called once the order of the context values list have been set. During its life cycle, a context value can be notified as connected or not. At any moment, a context value can emit
	 * a REFRESH event id. If a measure only depends on input data and a subset of the context values, it might be useful to know on what context values it depends.
	 * @return the list of classes of the {@link IContextValue} that this measure uses, <code>null</code> if the measure uses all the context values.
	 */
	Set<Class<? extends IContextValue>> getContextDependencies();

	/**
	 * @return the folder of the measure
	 */
	String getFolder();

	/**
	 * @return the group of the measure
	 */
	String getGroup();
	
	/**
	 * Narrows the inherited clone to a measure member, so hierarchy code that builds new versions
	 * through cloneWithMembers can reuse measure descriptions without casting. Setters such as
	 * setLevelInfo and setProperties exist on this interface, so a clone is the usual way to
	 * adjust a measure without touching one already placed in a level. Whether those properties
	 * and level info are shared or duplicated depends on the implementation, so callers should set
	 * them explicitly on the clone when they matter.
	 */
	@Override
	IMeasureMember clone();

	/**
	 * Associated the measure with a {@link ILevelInfo coordinate}.
	 * 
	 * @param levelInfo coordinate to get .
	 */
	void setLevelInfo(ILevelInfo levelInfo);
	
	/**
	 * Set the custom {@link Properties} associated to the column description.
	 * 
	 * @param properties the properties.
	 */
	void setProperties(Properties properties);

	/**
	 * @return <code>true</code> if the measure should be visible, <code>false</code> otherwise
	 */
	boolean isVisible();

	/**
	 * Return the dataType of the measure. 
	 * 
	 * The dataType is defined such as to avoid it being a common folder / group, etc. such that there is a strong assurance of same type of 
	 * values along the whole cube from its bottom to top level.
	 * 
	 * This is important in multi levels value filters.
	 * 
	 * @return the datatype
	 */
	int getDataType();

}
