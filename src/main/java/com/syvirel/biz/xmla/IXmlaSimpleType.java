/*
 * Scalar XMLA type that parses strings into T and reports its XML type and DBTYPEENUM.
 */
package com.syvirel.biz.xmla;

import com.syvirel.biz.xmla.constants.DBTYPEENUM;

public interface IXmlaSimpleType<T> extends IXmlaType {

	T fromString(String value);

	String getXmlType();

	DBTYPEENUM getDBType();
}
