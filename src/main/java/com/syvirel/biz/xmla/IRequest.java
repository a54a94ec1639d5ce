/*
 * Common base of discover and execute requests, exposing their request Properties.
 */
package com.syvirel.biz.xmla;

import java.util.Properties;

public interface IRequest {

	public Properties getProperties();

}
