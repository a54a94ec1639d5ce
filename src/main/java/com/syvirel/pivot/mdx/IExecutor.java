package com.syvirel.pivot.mdx;

/**
 * Executes an MDX statement.
 *
 * @param <R> the type of the result
 */
public interface IExecutor<R> {

	/**
	 * Executes the statement.
	 *
	 * @throws MdxException if it does not parse, names something the cube lacks, or the cube
	 *         refuses it
	 */
	void execute() throws MdxException;

	/** @return the result of the last execution */
	R getResult();

}
