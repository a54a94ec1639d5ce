/*
 * A named, typed attribute of a complex XMLA type, with a nullable flag.
 */
package com.syvirel.biz.xmla;

public interface IXmlaAttribute {

	String getName();

	IXmlaType getType();

	boolean getNullable();

}
