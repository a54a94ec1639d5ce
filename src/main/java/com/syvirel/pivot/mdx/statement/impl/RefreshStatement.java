package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IStatement;

/**
 * REFRESH CUBE [cube].
 */
public class RefreshStatement implements IStatement {

	protected final String cubeName;

	public RefreshStatement(String cubeName) {
		this.cubeName = cubeName;
	}

	@Override
	public StatementType getType() {
		return StatementType.REFRESH;
	}

	/** @return the name of the cube */
	public String getCubeName() {
		return cubeName;
	}

	@Override
	public String toString() {
		// The cube name goes through CompoundIdentifier.quote, so the text comes back as an MDX
		// statement.
		return "REFRESH CUBE " + CompoundIdentifier.quote(cubeName);
	}

}
