/*
 * Holds one measures XML element for JAXB: the measure members read from measure, postProcessor
 * and nativeMeasure children, the import elements, and a defaultMeasures attribute. The inherited
 * imported list backs the measures property and the inherited resources list backs the imports.
 * MeasuresAdapter reads getMeasures and getDefaultMeasures when merging an import level, and its
 * marshal fills a new wrapper through setMeasures and setDefaultMeasures. The propOrder writes the
 * imports first, then the measures.
 */
package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.AggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.impl.MeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.NativeMeasureDescription;
import com.syvirel.biz.pivot.definitions.impl.PostProcessorDescription;
import com.syvirel.fwk.serialization.StringArrayAdapter;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * JAXB wrapper for parsing XML representations of {@link IMeasureMemberDescription}
 * collections.
 * </p>
 *
 */
@XmlType(propOrder={"resources","measures","defaultMeasures"})
@XmlRootElement(name = "measures")
public class MeasuresWrapper extends AImportsWrapper<MeasureMemberDescription> {

	// ID
	private static final long serialVersionUID = -8782964305761150251L;
	
	/** The default measures */
	protected String[] defautMeasures = new String[0];
	
	
	/**
	 * @return the input measures
	 */
	@XmlElements({
		// The element name picks the concrete class on unmarshal, so a measure child becomes an
		// AggregatedMeasureDescription; on marshal the runtime class of each item picks its
		// element name.
		@XmlElement(name="measure",type=AggregatedMeasureDescription.class),
		@XmlElement(name="postProcessor",type=PostProcessorDescription.class),
		@XmlElement(name="nativeMeasure",type=NativeMeasureDescription.class)
	})
	public List<MeasureMemberDescription> getMeasures() {
		// Returns the live inherited list, so JAXB adds parsed children straight into it.
		return imported;
	}

	/**
	 * @param measures the measures to set
	 */
	public void setMeasures(List<IMeasureMemberDescription> measures) {
		// Appends to the current list instead of replacing it; a null list throws
		// NullPointerException.
		for(IMeasureMemberDescription md : measures) {
			// Every item must be a MeasureMemberDescription, or the cast throws
			// ClassCastException.
			imported.add((MeasureMemberDescription)md);
		}
	}

	/**
	 * @return the defaultMeasures
	 */
	@XmlJavaTypeAdapter(StringArrayAdapter.class)
	@XmlAttribute(name = "defaultMeasures")
	public String[] getDefaultMeasures() {
		// Is an empty array when the attribute is absent, because of the field's initial value.
		return defautMeasures;
	}

	/**
	 * @param defautMeasures the defaultMeasures to set
	 */
	public void setDefaultMeasures(String[] defautMeasures) {
		// Keeps the given array reference as is, null included.
		this.defautMeasures = defautMeasures;
	}
	
	@Override
	@XmlElement(name = "import")
	public List<ImportedResource> getResources() {
		// Each resource is written as an import element.
		return resources;
	}

	@Override
	public void setResources(List<ImportedResource> resources) {
		this.resources = resources;
	}
	
	@Override
	public String toString() {
		// Arrays.toString prints the array contents rather than its identity.
		return "MeasuresWrapper [resources=" + resources
				+ ", measures=" + imported
				+ ", defautMeasures=" + Arrays.toString(defautMeasures) + "]";
	}
}
