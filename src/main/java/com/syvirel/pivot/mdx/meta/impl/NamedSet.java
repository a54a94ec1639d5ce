package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.pivot.mdx.meta.IMdxNamedSet;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;

/**
 * A named set, defined by a formula.
 */
public class NamedSet implements IMdxNamedSet {

	protected final String name;

	protected final IFormulaSpecification formula;

	public NamedSet(String name, IFormulaSpecification formula) {
		this.name = name;
		this.formula = formula;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUniqueName() {
		// The unique name is the name in its quoted identifier form.
		return CompoundIdentifier.quote(name);
	}

	@Override
	public IFormulaSpecification getFormula() {
		return formula;
	}

	@Override
	public IExpression getProperty(String property) {
		// Properties are the ones given in the defining formula.
		return formula.getProperty(property);
	}

	@Override
	public String toString() {
		return getUniqueName();
	}

}
