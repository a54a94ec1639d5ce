package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * The measures description specifies which contribution measures or post processors are
 * available for a cube.
 * </p>
 */
public interface IMeasuresDescription extends IClone<IMeasuresDescription>, IDescriptionWithImports<IMeasureMemberDescription> {

	/**
	 * Native measures.
	 */
	public static final Collection<String> NATIVE_MEASURES =
			Collections.unmodifiableCollection(Arrays.asList("contributors.COUNT", "update.TIMESTAMP"));


	/**
	 * Gets the post processors, if any, that are available for this cube. A
	 * post-processor (see {@link IPostProcessor}) dynamically computes a
	 * member for this cube.
	 *
	 * @return The post processors' description, or <code>null</code>
	 */
	List<IPostProcessorDescription> getPostProcessorsDescription();

	/**
	 * Gets the measures description.
	 *
	 * @return The measures description, or <code>null</code>
	 */
	List<IAggregatedMeasureDescription> getAggregatedMeasuresDescription();

	/**
	 * Gets the default measures.
	 *
	 * @return The default measures, or <code>null</code>
	 */
	String[] getDefaultMeasures();

	/**
	 * @return the description of the native measures.
	 */
	List<INativeMeasureDescription> getNativeMeasures();

	/**
	 * Setter for the description of the native measures.
	 *
	 * @param nativeMeasures Native measures description.
	 */
	void setNativeMeasures(List<INativeMeasureDescription> nativeMeasures);

	/**
	 * Setter for the post processors' description.
	 *
	 * @param postProcessorsDescription Post processors description.
	 */
	void setPostProcessorsDescription(List<IPostProcessorDescription> postProcessorsDescription);

	/**
	 * Setter for the measures description.
	 *
	 * @param measuresDescription Measures description.
	 */
	void setAggregatedMeasuresDescription(List<IAggregatedMeasureDescription> measuresDescription);

	/**
	 * Setter for the default measures.
	 *
	 * @param defaultMeasures Default measures.
	 */
	void setDefaultMeasures(String[] defaultMeasures);

}
