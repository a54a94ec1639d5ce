package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.ICommand;
import com.syvirel.biz.xmla.IExecute;
import com.syvirel.pivot.mdx.statement.IStatement;

import java.util.Properties;

/**
 * An XMLA Execute request: its command and the request properties.
 */
public class XmlaExecute implements IExecute {

	/** The command, null when the request has none */
	protected final ICommand command;

	/** Request properties */
	protected final Properties properties;

	/**
	 * Constructor
	 * 
	 * @param command the command, null when the request has none
	 * @param properties request properties
	 */
	public XmlaExecute(ICommand command, Properties properties) {
		// Both arguments are kept as given, so a request with no command is built without error.
		this.command = command;
		this.properties = properties;
	}

	@Override
	public ICommand getCommand() {
		return command;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		// With no command this prints "Execute null ..." instead of failing on the null command.
		return "Execute " + (command == null ? null : command.getMdx()) + " " + properties;
	}

	/**
	 * An MDX command and its parsed statement.
	 */
	public static class Command implements ICommand {

		/** The MDX text */
		protected final String mdx;

		/** The parsed statement */
		protected final IStatement statement;

		/**
		 * Constructor
		 * 
		 * @param mdx the MDX text
		 * @param statement the parsed statement, null when there is none
		 */
		public Command(String mdx, IStatement statement) {
			// The statement may be null while the MDX text is still there. Callers of getStatement
			// must check for null.
			this.mdx = mdx;
			this.statement = statement;
		}

		@Override
		public IStatement getStatement() {
			return statement;
		}

		@Override
		public String getMdx() {
			return mdx;
		}
	}

}
