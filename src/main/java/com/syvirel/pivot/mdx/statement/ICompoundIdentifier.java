package com.syvirel.pivot.mdx.statement;

import java.util.List;

/**
 * A dotted MDX name such as <code>[Geography].[City].[Paris]</code>.
 */
public interface ICompoundIdentifier extends IExpression {

	/**
	 * @return the parts of the name, unquoted, in order
	 */
	List<String> getParts();

}
