package com.selsaren.logging;

import java.util.logging.Logger;

import mazz.i18n.annotation.I18NResourceBundle;

/**
 * Messages of the streaming services (stream snapshots and their monitoring). The bundle base
 * name must stay equal to BUNDLE below.
 */
@I18NResourceBundle(baseName = "activepivot-streaming")
public class MessagesStreaming {

    /**
     * Name of the logger of the streaming services.
     */
    public static final String LOGGER_NAME = "syvirel.activepivot.streaming";

    /**
     * Name of the properties file containing messages.
     */
    public static final String BUNDLE = "activepivot-streaming";

    /**
     * Returns the logger of the streaming services, bound to {@link #BUNDLE}.
     *
     * @return the logger
     */
    public static Logger getLogger() {
        // Logger.getLogger throws IllegalArgumentException when a logger of that name is already
        // bound to another bundle, so every caller should get this logger through here.
        return Logger.getLogger(LOGGER_NAME, BUNDLE);
    }

}
