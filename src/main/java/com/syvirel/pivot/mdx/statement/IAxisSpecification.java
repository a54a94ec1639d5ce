package com.syvirel.pivot.mdx.statement;

import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;

import java.util.List;

/**
 * An axis of a select statement: <code>[NON EMPTY] set [DIMENSION PROPERTIES ...] ON axis</code>,
 * or the slicer.
 */
public interface IAxisSpecification {

	/** @return the name of the axis */
	IAxisName getName();

	/** @return the set expression of the axis */
	IExpression getExpression();

	/** @return true if NON EMPTY was written */
	boolean isNonEmpty();

	/** @return the expressions written after DIMENSION PROPERTIES */
	List<IExpression> getPropertyExpressions();

	/**
	 * @return the member properties the axis asks for, once the statement is resolved; null if
	 *         the axis names none
	 */
	List<IMdxMemberProperty> getMemberProperties();

}
