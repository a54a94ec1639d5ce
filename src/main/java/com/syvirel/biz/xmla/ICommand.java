package com.syvirel.biz.xmla;

import com.syvirel.pivot.mdx.statement.IStatement;

/**
 * Callers must null-check getStatement; the raw MDX text stays available through getMdx.
 */
public interface ICommand {

	/**
	 * 
	 * @return the MDX parser associated statement to the command,
	 *         <code>null</code> if no statement is associated or the MDX can't be parsed.
	 */
	IStatement getStatement();

	/**
	 * Returns the MDX statement.
	 * 
	 * @return the MDX statement.
	 */
	String getMdx();
}
