/*
 * Dispatches an XMLA Execute command that carries a parsed MDX statement to an executor chosen by
 * the statement's type. Each executing branch builds a Catalog from the request's Catalog property
 * and the pivots held by the injected manager, so setActivePivotManager must be called before
 * execute. Drop, create and update also receive the context value manager. Select results are
 * shaped by the Format property, drillthrough returns a rowset, and the other supported types
 * return null. A checked MdxException from any executor is rethrown unchecked as
 * MdxRuntimeException.
 */
package com.syvirel.pivot.mdx.xmla.impl;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.impl.Catalog;
import com.syvirel.biz.pivot.security.IContextValueManager;
import com.syvirel.biz.xmla.ICommand;
import com.syvirel.biz.xmla.IExecute;
import com.syvirel.biz.xmla.IExecuteHandler;
import com.syvirel.biz.xmla.IResultSet;
import com.syvirel.biz.xmla.IXmlaContext;
import com.syvirel.biz.xmla.impl.XmlaProperties;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.impl.ASelectStatementExecutor;
import com.syvirel.pivot.mdx.impl.BasicCreateExecutor;
import com.syvirel.pivot.mdx.impl.BasicDropExecutor;
import com.syvirel.pivot.mdx.statement.ICreateStatement;
import com.syvirel.pivot.mdx.statement.IDrillthroughStatement;
import com.syvirel.pivot.mdx.statement.IDropStatement;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.IStatement;

import java.util.Properties;

/**
 * Implementation of {@link IExecuteHandler} to execute a MDX {@link com.syvirel.biz.xmla.IExecute} XMLA command.
 *
 *
 */
public class PivotExecuteHandler implements IExecuteHandler {

	/** serialVersionUID */
	private static final long serialVersionUID = -8220141847244637332L;

	/** Supported Execute Type Id */
	public static final String TYPE = "MDX";

	/** Catalog Request Property */
	public static final String CATALOG = "Catalog";

	/** Format Request Property */
	public static final String FORMAT = "Format";

	/** Session coordinator */
	protected IActivePivotManager manager;
	
	/** Context value manager. Used for custom MDX requests */
	protected IContextValueManager contextValueManager;

	/** {@inheritDoc} */
	@Override
	public void setActivePivotManager(IActivePivotManager manager) {
		this.manager = manager;
	}


	/** {@inheritDoc} */
	@Override
	public void setContextValueManager(IContextValueManager cvm) {
		this.contextValueManager = cvm;
	}
	
	/** {@inheritDoc} */
	public String getType() {
		return TYPE;
	}

	/** {@inheritDoc} */
	public IResultSet execute(IExecute execute, IXmlaContext context) {

		// Nothing to execute?
		if (execute == null) {
			// A null execute gives a null result rather than an error, and so does a missing
			// command or statement below.
			return null;
		}

		ICommand command = execute.getCommand();

		if (command == null) {
			return null;
		} else {

			String mdx = command.getMdx();
			// The raw MDX text goes to every executor alongside the parsed statement, and into the
			// error message for unsupported types.
			IStatement statement = command.getStatement();
			if (statement == null) {
				return null;
			}

			// Get the Catalog
			String catalog = execute.getProperties().getProperty(CATALOG);

			// Use the command type to define which query execution is needed
			switch (statement.getType()) {

			// Select & Co
			case SELECT:
				// A wildcard type lets one variable hold either executor; which result class comes
				// back depends on the format chosen below.
				ASelectStatementExecutor<? extends IResultSet> select;

				String formatName = execute.getProperties().getProperty(FORMAT);
				// A missing Format falls back to Native, so "Tabular" is the only way to get a
				// table. An unrecognised name makes valueOf throw IllegalArgumentException before
				// the switch is reached.
				XmlaProperties.FormatValue format = formatName == null ?
						XmlaProperties.FormatValue.Native : XmlaProperties.FormatValue.valueOf(formatName);
				switch (format) {
					case Multidimensional:
					case Native:
						// Multidimensional and Native share one executor, and neither passes query
						// properties.
						select = new XmlaSelectExecutor(
								new Catalog(catalog, manager.getActivePivots()),
								(ISelectStatement) statement, mdx,
								null);
						break;
					case Tabular:
						select = new TabularXmlaSelectExecutor(
								new Catalog(catalog, manager.getActivePivots()),
								(ISelectStatement) statement, mdx,
								null);
						break;
					default:
						throw new QuartetRuntimeException("Impossible format " + formatName);
				}

				try {
					// The executor has to run before getResult is called.
					select.execute();
				} catch (MdxException e) {
					throw new MdxRuntimeException(e);
				}
				// For the tabular executor, getResult builds a TabularDataSet from the cellset and
				// populates it at this point.
				return select.getResult();
			case DRILLTHROUGH:
				try {
					Properties pops = new Properties();
					// Drillthrough is the only branch given its own query properties, with this
					// one flag set to "true".
					pops.setProperty("mdx.drillthrough.return.default.caption", "true");
					XmlaDrillthroughExecutor drill = new XmlaDrillthroughExecutor(
							new Catalog(catalog, manager.getActivePivots()),
							(IDrillthroughStatement) statement, mdx,
							pops);
					drill.execute();
					return drill.getResult();
				} catch (MdxException e) {
					throw new MdxRuntimeException(e);
				}
			case DROP:
				BasicDropExecutor drop = new BasicDropExecutor(
						new Catalog(catalog, manager.getActivePivots()),
						(IDropStatement) statement, mdx, contextValueManager, null);

				// Execute drop query
				try {
					drop.execute();
					// A successful drop produces no rowset, so the caller gets null.
					return null;
				} catch (MdxException e) {
					throw new MdxRuntimeException(e);
				}

			case UPDATE :
			// UPDATE falls through to CREATE, so both use BasicCreateExecutor with the statement
			// cast to ICreateStatement. This branch reads the session id, so context must not be
			// null here.
			case CREATE :
				BasicCreateExecutor create = new BasicCreateExecutor(
						new Catalog(catalog, manager.getActivePivots()),
						(ICreateStatement) statement, mdx, contextValueManager, context.getSessionId(), null);
				
				// Execute create query
				try {
					create.execute();
					// Successful create means no result.
					return null;
				} catch (MdxException e) {
					throw new MdxRuntimeException(e);
				}

			// REFRESH only leaves the switch and reaches the final return null.
			case REFRESH :
				// Do nothing for now.
				break;
				
			default:
				// The message key UNKNOWN_EXECUTE_TYPE is filled with the statement type and the
				// MDX text.
				String errorMessage = MessageUtil.formMessage("activepivot-xmla",
						"UNKNOWN_EXECUTE_TYPE",
						new Object[] {statement.getType(), mdx});
				throw new RuntimeException(errorMessage);
			}

		}

		// All good
		return null;
	}
}
