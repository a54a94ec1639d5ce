package com.selsaren.multiversion;

/**
 * Multi-versioned data whose versions form branches: each branch has its own head, the last
 * version committed on it.
 */
public interface IBranchedMultiVersion {

	/**
	 * @return the head of the master branch
	 */
	IVersion getHead();

	/**
	 * @param branch a branch
	 * @return the head of the branch
	 * @throws UnknownBranchException when there is no such branch
	 */
	IVersion getHead(String branch) throws UnknownBranchException;

}
