package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.IFromClause;

/**
 * FROM [cube].
 */
public class FromClause implements IFromClause {

	protected final String cube;

	public FromClause(String cube) {
		this.cube = cube;
	}

	@Override
	public String getCube() {
		return cube;
	}

	@Override
	public String toString() {
		// The cube is always printed between brackets, with any ] doubled.
		return CompoundIdentifier.quote(cube);
	}

}
