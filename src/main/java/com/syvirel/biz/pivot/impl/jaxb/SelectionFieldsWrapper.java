package com.syvirel.biz.pivot.impl.jaxb;

import com.selsaren.store.selection.impl.SelectionField;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * A JAXB wrapper declared as root element for easing XML parsing of {@link SelectionField}
 * collections.
 * </p>
 *
 */
@XmlType(propOrder = {"resources","fields"})
@XmlRootElement(name = "fields")
public class SelectionFieldsWrapper extends AImportsWrapper<SelectionField> {

	// ID
	private static final long serialVersionUID = 6257082013646625227L;

	// No-argument constructor needed by JAXB to instantiate the class.
	public SelectionFieldsWrapper(){}

	/**
	 * @return the selection fields
	 */
	@XmlElement(name="field")
	public List<SelectionField> getFields() {
		// Returns the live list so JAXB adds parsed fields to it directly.
		return imported;
	}

	/**
	 * @return the import resources
	 */
	@Override
    @XmlElement(name = "import")
	public List<ImportedResource> getResources() {
	    return resources;
	}

	/**
	 * @param fields the selection fields to be set
	 */
	public void setFields(List<SelectionField> fields) {
		// Replaces any previously held fields with a copy, so later changes to the argument list
		// are not seen.
		imported = new ArrayList<SelectionField>(fields);
	}

}
