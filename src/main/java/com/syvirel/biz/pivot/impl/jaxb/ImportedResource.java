package com.syvirel.biz.pivot.impl.jaxb;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Minimal data binding to interpret resources imports.
 *
 */
@XmlRootElement(name = "import")
public class ImportedResource {

	/** Name of the imported resource */
	@XmlAttribute(name = "resource", required = true)
	public String resourceName = "";
}
