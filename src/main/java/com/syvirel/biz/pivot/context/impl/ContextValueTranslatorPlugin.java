/*
 * Gathers the built-in context value translators into one plugin, adding them when it is
 * constructed: the drillthrough translator as its shared instance, the other three as new objects.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValueTranslator;
import com.syvirel.biz.pivot.query.impl.QueryMonitoringTranslator;
import com.syvirel.fwk.types.impl.Plugin;

/**
 * Plugin for {@link IContextValueTranslator}s
 *
 */
public class ContextValueTranslatorPlugin extends Plugin<IContextValueTranslator> {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 8267918790336747491L;

    public ContextValueTranslatorPlugin() {
        this.add(new QueriesTimeLimitTranslator());
        this.add(DrillthroughPropertiesTranslator.INSTANCE);
        this.add(new AsOfEpochTranslator());
        this.add(new QueryMonitoringTranslator());
    }
}
