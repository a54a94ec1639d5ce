package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.pivot.mdx.statement.ICreateStatement;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;

/**
 * CREATE [SESSION] MEMBER|SET|KPI [cube].name AS expression, properties (and the UPDATE form).
 */
public class CreateStatement implements ICreateStatement {

	protected final StatementType type;

	protected final String cubeName;

	protected final IFormulaSpecification formula;

	protected final boolean session;

	/**
	 * @param type CREATE or UPDATE
	 * @param cubeName name of the cube
	 * @param formula the formula, its name without the cube
	 * @param session true for CREATE SESSION
	 */
	public CreateStatement(StatementType type, String cubeName, IFormulaSpecification formula, boolean session) {
		this.type = type;
		this.cubeName = cubeName;
		this.formula = formula;
		this.session = session;
	}

	@Override
	public StatementType getType() {
		return type;
	}

	@Override
	public String getCubeName() {
		return cubeName;
	}

	@Override
	public IFormulaSpecification.DefinedType getDefinedType() {
		return formula.getDefinedType();
	}

	@Override
	public IFormulaSpecification getFormula() {
		return formula;
	}

	@Override
	public boolean isSession() {
		return session;
	}

	@Override
	public String toString() {
		String f = formula.toString();
		// The formula prints as "MEMBER name AS ...". The cube goes right after the first space,
		// e.g. "CREATE SESSION MEMBER [Sales].[Measures].[X] AS ...".
		int sp = f.indexOf(' ');
		return type.name() + (session ? " SESSION " : " ") + f.substring(0, sp + 1) + CompoundIdentifier.quote(cubeName) + "."
				+ f.substring(sp + 1);
	}

}
