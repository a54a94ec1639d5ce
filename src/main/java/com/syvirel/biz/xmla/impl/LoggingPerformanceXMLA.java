package com.syvirel.biz.xmla.impl;

import com.selsaren.logging.MessagesXMLA;

import java.util.logging.Logger;

/**
 * Logger receiving the timings of the XMLA requests (unmarshalling, execution, marshalling).
 */
public class LoggingPerformanceXMLA {

	/** The XMLA performance logger, a child of the XMLA logger */
	public static final Logger logger = Logger.getLogger(MessagesXMLA.LOGGER_NAME + ".performance");

}
