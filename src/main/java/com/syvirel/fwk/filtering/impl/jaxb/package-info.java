/**
 * Makes every element of these types namespace-qualified under one fixed schema namespace.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://www.syvirel.com")
package com.syvirel.fwk.filtering.impl.jaxb;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
