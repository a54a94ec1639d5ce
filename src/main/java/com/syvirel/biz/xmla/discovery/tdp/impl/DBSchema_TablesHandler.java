package com.syvirel.biz.xmla.discovery.tdp.impl;

import com.syvirel.biz.xmla.discovery.impl.AEmptyPivotDiscoveryHandler;

/**
 *		This table contains information about tables in the cube.
 */
@SuppressWarnings("javadoc")
public class DBSchema_TablesHandler extends AEmptyPivotDiscoveryHandler {


	private static final long serialVersionUID = 2455698891982994892L;
	
	
	/**
	 * The key must match the one this handler is registered under in the discovery handler
	 * plug-in.
	 */
	public DBSchema_TablesHandler() {
		super("DBSCHEMA_TABLES");
	}

}
