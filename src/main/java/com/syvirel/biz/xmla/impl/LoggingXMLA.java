package com.syvirel.biz.xmla.impl;

import com.selsaren.logging.MessagesXMLA;

import java.util.logging.Logger;

/**
 * Logger of the XMLA service.
 */
public class LoggingXMLA {

	/** The XMLA logger, named after {@link MessagesXMLA#LOGGER_NAME} */
	public static final Logger logger = Logger.getLogger(MessagesXMLA.LOGGER_NAME);

}
