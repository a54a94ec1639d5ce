package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.xmla.discovery.impl.AEmptyPivotDiscoveryHandler;

/**
 * <p>
 * MDSCHEMA discovery handler for Actions. Returns an empty rowset.
 * </p>
 * 
 * 
 */
public class MDSchema_ActionsHandler extends AEmptyPivotDiscoveryHandler {
    /**
     * MDSCHEMA_ACTIONS is answered with an empty rowset; no action rows are ever produced.
     */
    private static final long serialVersionUID = 6631153673225485452L;

    /**
     * Creates an MDSchema_Actions discovery handler.
     */
    public MDSchema_ActionsHandler() {
        super("MDSCHEMA_ACTIONS");
    }
}
