package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;

/**
 * A calculated member, defined by a formula, under an optional parent member.
 */
public class FormulaMember extends AMdxFixedMember<IMdxFixedMember> implements IMdxFormulaMember {

	protected final IFormulaSpecification formula;

	protected final String name;

	protected final IMdxFixedMember parent;

	/**
	 * @param hierarchy the hierarchy of the member
	 * @param parent the parent, null for a member of the first level
	 * @param name the name of the member
	 * @param formula the formula
	 */
	public FormulaMember(IMdxHierarchy hierarchy, IMdxFixedMember parent, String name, IFormulaSpecification formula) {
		super(hierarchy);
		this.parent = parent;
		this.name = name;
		this.formula = formula;
	}

	@Override
	public IMdxFixedMember getParent() {
		return parent;
	}

	@Override
	public Object getDiscriminator() {
		// With the name as discriminator, two formula members are equal when they share a
		// hierarchy, a parent path and a name. addFormula relies on this to replace a redefined
		// member.
		return name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isCalculated() {
		return true;
	}

	@Override
	public IFormulaSpecification getFormula() {
		return formula;
	}

	@Override
	public IExpression getProperty(String property) {
		// A null result lets getCellProperty move on to the parent when it inherits.
		return formula.getProperty(property);
	}

}
