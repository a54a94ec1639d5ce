/*
 * An XMLA type made of an ordered list of attributes.
 */
package com.syvirel.biz.xmla;

import java.util.List;

public interface IXmlaComplexType extends IXmlaType {
	List<IXmlaAttribute> getAttributes();
}
