package com.syvirel.pivot.mdx.parser.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.IStatement;

/**
 * Entry points of the MDX parser.
 */
public class MdxParsingUtils {

	/**
	 * Only static methods; no instance is ever made.
	 */
	private MdxParsingUtils() {
		// static methods only
	}

	/**
	 * Parses any MDX statement (select, drillthrough, create, update, drop, refresh).
	 *
	 * @param mdx the text
	 * @return the statement
	 * @throws MdxException if the text is no valid statement
	 */
	public static IStatement parseMDX(String mdx) throws MdxException {
		// Each call builds its own MdxParser, so these static methods share no parser between
		// calls.
		return new MdxParser(mdx).parseStatement();
	}

	/**
	 * Parses a select statement.
	 *
	 * @param mdx the text
	 * @return the statement
	 * @throws MdxException if the text is no valid select statement
	 */
	public static ISelectStatement parseSelect(String mdx) throws MdxException {
		return new MdxParser(mdx).parseSelect();
	}

	/**
	 * Parses a statement that defines or removes an element: CREATE, UPDATE or DROP.
	 *
	 * @param mdx the text
	 * @return the statement
	 * @throws MdxException if the text is no such statement
	 */
	public static IStatement parseMdxDefinitionStatement(String mdx) throws MdxException {
		return new MdxParser(mdx).parseDefinitionStatement();
	}

	/**
	 * Parses a unique name such as <code>[Geography].[City].[Paris]</code>.
	 *
	 * @param uniqueName the text
	 * @return its parts
	 * @throws MdxException if the text is no dotted name
	 */
	public static ICompoundIdentifier parseUniqueName(String uniqueName) throws MdxException {
		// Parses only an identifier, not a whole expression: a name followed by an operator or
		// call does not pass.
		return new MdxParser(uniqueName).parseIdentifierOnly();
	}

	/**
	 * Parses an expression.
	 *
	 * @param expression the text
	 * @return the expression
	 * @throws MdxException if the text is no expression
	 */
	public static IExpression parseExpression(String expression) throws MdxException {
		// Parses an expression alone, outside any statement.
		return new MdxParser(expression).parseExpressionOnly();
	}

}
