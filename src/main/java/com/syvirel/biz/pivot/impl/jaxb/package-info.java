/**
 * Elements bound by this package's classes are namespace-qualified under one shared namespace.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://www.syvirel.com")
package com.syvirel.biz.pivot.impl.jaxb;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
