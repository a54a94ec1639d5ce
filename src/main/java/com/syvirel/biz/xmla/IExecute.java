package com.syvirel.biz.xmla;

/**
 * Execute requests carry at most one command, so callers must handle a null command.
 */
public interface IExecute extends IRequest {
	/**
	 * The command involved.
	 * <p>
	 * Null if no such command was found within the associated request body.
	 * 
	 * @return the command whose get methods were set from the associated request body.
	 */
	ICommand getCommand();
}
