/*
 * Provides the XML view of a dimension list with imports: import elements first, then dimension
 * elements, both backed by the lists inherited from AImportsWrapper.
 */
package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.definitions.impl.AxisDimensionDescription;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper class allowing to handle imports of {@link AxisDimensionDescription}
 */
@XmlType(propOrder={"resources","dimensions"})
@XmlRootElement(name="dimensions")
public class DimensionsWrapper extends AImportsWrapper<AxisDimensionDescription> {

	/** <code>serialVersionUID</code> value */
	private static final long serialVersionUID = -5176209339676792910L;

	@XmlElement(name="dimension")
	public List<AxisDimensionDescription> getDimensions() {
		// Returns the inherited list itself, the same list that import resolution inserts into.
		return imported;
	}

	@XmlElement(name="import")	
	@Override
	public List<ImportedResource> getResources() {
		return resources;
	}

	public void setDimensions(List<AxisDimensionDescription> dimensions) {
		// Copies the argument, so later changes to the caller's list are not seen here; passing
		// null throws NullPointerException from the ArrayList constructor.
		imported = new ArrayList<AxisDimensionDescription>(dimensions);
	}

}
