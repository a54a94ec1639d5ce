package com.selsaren.logging;

import java.util.logging.Logger;

import mazz.i18n.annotation.I18NMessage;
import mazz.i18n.annotation.I18NResourceBundle;

/**
 * Enumeration of Messages used for internationalization of logs and exceptions.
 */
@I18NResourceBundle(baseName = MessagesTransactions.BUNDLE)
public class MessagesTransactions {

	/** Name of the resource bundle associated with this Class. */
	public static final String BUNDLE = "activepivot-transactions";

	/** Exception raised when the commit of a transaction fails. */
	@I18NMessage("The commit of transaction #{0} has failed.")
	public static final String EXC_COMMIT_TRANSACTION = "EXC_COMMIT_TRANSACTION";
	/** Exception raised when a transaction operation cannot be performed in the current state. */
	@I18NMessage("The transaction operation cannot be performed in the current state: {0}.")
	public static final String EXC_TRANSACTION_STATE = "EXC_TRANSACTION_STATE";
	/** Exception raised when the transaction manager encounters an unexpected behavior while processing a transaction. */
	@I18NMessage("[Transaction manager: {0}] The transaction manager has encountered an unexpected behavior while processing the transaction: {1}.")
	public static final String EXC_TRANSACTION = "EXC_TRANSACTION";
	/** Exception raised when an action against an active transaction is attempted without a transaction being started. */
	@I18NMessage("[Transaction manager: {0}] ERROR: You must start a transaction  before doing any action.")
	public static final String EXC_TRANSACTION_NOT_STARTED = "EXC_TRANSACTION_NOT_STARTED";

	/**
	 * Message displayed when an exception occurred while creating transaction
	 */
	@I18NMessage("[Transaction manager: {0}] The transaction couldn't be started because of an underlying exception.")
	public static final String EXC_TRANSACTION_UNSUCCESSFULLY_STARTED = "EXC_TRANSACTION_UNSUCCESSFULLY_STARTED";
	/**
	 * Message displayed when trying to create a transaction, while there is already an transaction created.
	 */
	@I18NMessage("[Transaction manager: {0}] Cannot start transaction because a transaction already exists. You must first commit or rollback the current transaction.")
	public static final String EXC_TRANSACTION_ALREADY_EXISTS = "EXC_TRANSACTION_ALREADY_EXISTS";

	/**
	 * Exception raised during transaction when the prepare commit operation failed.
	 */
	@I18NMessage("[Transaction manager: {0}] Prepare commit operation failed because an exception has been raised.\\n You must now rollback the transaction.")
	public static final String EXC_TRANSACTION_PREPARE = "EXC_TRANSACTION_PREPARE";

	/**
	 * Exception raised during transaction when the ActivePivot Schema transaction is being committed without a
	 * datastore version being provided.
	 */
	@I18NMessage("[Transaction manager: {0}] The ActivePivot Schema transaction is being committed without a datastore version being provided.")
	public static final String EXC_TRANSACTION_COMMIT_NO_DATASTORE = "EXC_TRANSACTION_COMMIT_NO_DATASTORE";

	/**
	 * Exception raised during transaction when an exception is raised during the commit.
	 */
	@I18NMessage("[Transaction manager: {0}] FATAL ERROR raised -> An exception was raised during the commit.\\n The component was possibly left in a unconsistent state.")
	public static final String EXC_TRANSACTION_COMMIT = "EXC_TRANSACTION_COMMIT";

	/**
	 * Exception raised during transaction when an exception is raised during the rollback operation.
	 */
	@I18NMessage("[Transaction manager: {0}] FATAL ERROR raised -> An exception was raised during the rollback.\\n The component was possibly left in a unconsistent state.")
	public static final String EXC_TRANSACTION_ROLLBACK = "EXC_TRANSACTION_ROLLBACK";

	/** Message displayed when trying to commit a manager that has no pivot to update. */
	@I18NMessage("[Schema {0}]: Found 0 ActivePivot when committing transaction #{1} for epoch {2}")
	public static final String WARN_NO_PIVOT = "WARN_NO_PIVOT";

	/**
	 * @return a Logger for the "activepivot-transactions" resource bundle.
	 * @see MessagesTransactions
	 */
	public static Logger getLogger(Class<?> aClass) {
		// Same contract as the other Messages classes: the Logger is cached by class name and
		// bound on first request to the "activepivot-transactions" bundle. A later request for
		// that class name with a different bundle throws IllegalArgumentException, and a missing
		// bundle throws MissingResourceException. Several keys above write "\\n" in Java source,
		// so the default text holds a backslash followed by n rather than a line break. How it
		// prints depends on the bundle loader that consumes these annotations.
		return Logger.getLogger(aClass.getName(), BUNDLE);
	}
}
