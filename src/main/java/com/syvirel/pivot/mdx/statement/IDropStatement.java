package com.syvirel.pivot.mdx.statement;

/**
 * <code>DROP MEMBER|SET|KPI [cube].name</code>.
 */
public interface IDropStatement extends IStatement {

	/** @return what is dropped, lower case: member, set or kpi */
	String getDropType();

	/** @return the name of the cube */
	String getCubeName();

	/** @return the unique name of the dropped element, without the cube */
	String getElementName();

}
