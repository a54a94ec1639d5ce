package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.discovery.impl.AEmptyPivotDiscoveryHandler;

/**
 * <p>
 * {@link MDSchema_Input_DataSourcesHandler}, MDSCHEMA discovery handler for input data sources.
 * </p>
 * <p>
 * NOT SUPPORTED
 * </p>
 * 
 * 
 */
public class MDSchema_Input_DataSourcesHandler extends AEmptyPivotDiscoveryHandler {
    /**
     * Serial UID.
     */
    private static final long serialVersionUID = -7962777297637574719L;

    /**
     * Constructs an MDSchema_Input_DataSources discovery handler.
     * 
     */
    public MDSchema_Input_DataSourcesHandler() {
        // MDSCHEMA_INPUT_DATASOURCES is not supported; the handler is registered only so that the
        // request returns an empty rowset instead of failing.
        super("MDSCHEMA_INPUT_DATASOURCES");
    }

}
