package com.syvirel.fwk;

/**
 * Two values held together.
 *
 * @param <L> type of the left value
 * @param <R> type of the right value
 */
public interface IPair<L, R> {

	L getLeft();

	/**
	 * Pairs are mutable: both sides can be replaced after creation.
	 */
	void setLeft(L left);

	R getRight();

	void setRight(R right);

}
