package com.syvirel.biz.xmla.discovery.impl;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.xmla.IDiscoveryHandler;
import com.syvirel.biz.xmla.IXmlaHandler;

/**
 *
 * Interface of a custom ActivePivot discovery handler.
 *
 */
public interface IPivotDiscoveryHandler extends IDiscoveryHandler {

	/**
	 * Sets the ActivePivot manager.
	 * @param manager {@link IActivePivotManager}
	 */
	void setActivePivotManager(IActivePivotManager manager);

	/**
	 * Sets the XMLA handler.
	 *
	 * @param xmlaHandler {@link IXmlaHandler}
	 */
	void setXmlaHandler(IXmlaHandler xmlaHandler);

}
