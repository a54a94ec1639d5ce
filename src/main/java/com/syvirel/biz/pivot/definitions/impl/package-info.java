/**
 * Binds this package's JAXB elements as qualified in the declared namespace.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://www.syvirel.com")
package com.syvirel.biz.pivot.definitions.impl;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
