/*
 * A discover request: its type name and restrictions, each key mapping to a list of values.
 */
package com.syvirel.biz.xmla;

import java.util.List;
import java.util.Map;

public interface IDiscovery extends IRequest {

	String getRequestType();

	Map<String, List<String>> getRestrictions();

}
