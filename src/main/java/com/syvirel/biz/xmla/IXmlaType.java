/*
 * Root of the XMLA type hierarchy; tells whether a value is an array.
 */
package com.syvirel.biz.xmla;

public interface IXmlaType {

	boolean isArray();

}
