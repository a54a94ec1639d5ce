package com.syvirel.pivot.mdx.parser.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.parser.impl.MdxLexer.Kind;
import com.syvirel.pivot.mdx.parser.impl.MdxLexer.Token;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification.DefinedType;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.IStatement;
import com.syvirel.pivot.mdx.statement.IStatement.StatementType;
import com.syvirel.pivot.mdx.statement.impl.AxisName;
import com.syvirel.pivot.mdx.statement.impl.AxisSpecification;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;
import com.syvirel.pivot.mdx.statement.impl.CreateStatement;
import com.syvirel.pivot.mdx.statement.impl.DrillthroughStatement;
import com.syvirel.pivot.mdx.statement.impl.DropStatement;
import com.syvirel.pivot.mdx.statement.impl.FormulaSpecification;
import com.syvirel.pivot.mdx.statement.impl.FromClause;
import com.syvirel.pivot.mdx.statement.impl.FunctionCall;
import com.syvirel.pivot.mdx.statement.impl.FunctionCall.Syntax;
import com.syvirel.pivot.mdx.statement.impl.Literal;
import com.syvirel.pivot.mdx.statement.impl.RefreshStatement;
import com.syvirel.pivot.mdx.statement.impl.SelectStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Recursive-descent parser of MDX statements and expressions.
 * <p>
 * Operator precedence, from the loosest: OR and XOR, AND, NOT, comparisons (= &lt;&gt; &lt;
 * &gt; &lt;= &gt;= IS), + - and ||, * and /, unary minus, the range <code>:</code>, then the
 * dotted forms (<code>x.Members</code>, <code>x.Item(0)</code>).
 */
public class MdxParser {

	/** Unquoted names that end an expression and can not name an element. */
	protected static final Set<String> RESERVED = new HashSet<>(Arrays.asList("ON", "FROM", "WHERE", "DIMENSION",
			"PROPERTIES", "CELL", "AS", "WHEN", "THEN", "ELSE", "END", "SELECT", "WITH", "RETURN", "NON", "AND", "OR",
			"XOR", "NOT", "IS", "CASE", "MEMBER", "SET"));

	/** Unquoted names that, after a dot and without parentheses, are properties of what precedes them. */
	protected static final Set<String> PROPERTIES = new HashSet<>(Arrays.asList("MEMBERS", "ALLMEMBERS", "CHILDREN",
			"PARENT", "CURRENTMEMBER", "DEFAULTMEMBER", "FIRSTCHILD", "LASTCHILD", "FIRSTSIBLING", "LASTSIBLING",
			"PREVMEMBER", "NEXTMEMBER", "SIBLINGS", "LEVEL", "HIERARCHY", "DIMENSION", "NAME", "UNIQUENAME",
			"CAPTION", "VALUE", "ORDINAL", "COUNT", "CURRENT", "CURRENTORDINAL", "MEMBERVALUE", "LEVELS"));

	/** Tokens of the text. */
	protected final List<Token> tokens;

	/** The text, for error messages. */
	protected final String mdx;

	/** Index of the current token. */
	protected int index = 0;

	/**
	 * @param mdx the text to parse
	 * @throws MdxException if the text can not be cut into tokens
	 */
	public MdxParser(String mdx) throws MdxException {
		// A null text is rejected here. Lexical errors also surface from this constructor, since
		// the whole text is cut into tokens up front.
		if (mdx == null) {
			throw new MdxException("MDX syntax error: no statement");
		}
		this.mdx = mdx;
		this.tokens = new MdxLexer(mdx).tokenize();
	}

	//
	// Tokens
	//

	protected Token peek() {
		return tokens.get(index);
	}

	protected Token peek(int ahead) {
		// Lookahead past the end returns the final EOF token instead of going out of bounds.
		return tokens.get(Math.min(index + ahead, tokens.size() - 1));
	}

	protected Token advance() {
		Token t = tokens.get(index);
		// Never moves past EOF, so repeated calls at the end keep returning EOF.
		if (t.kind != Kind.EOF) {
			index++;
		}
		return t;
	}

	protected MdxException error(String expected) {
		Token t = peek();
		return new MdxException("MDX syntax error at line " + t.line + ", column " + t.column + ": expected " + expected
				+ " but found " + t.describe());
	}

	protected boolean acceptKeyword(String k) {
		if (peek().isKeyword(k)) {
			advance();
			return true;
		}
		return false;
	}

	protected boolean acceptSymbol(String s) {
		if (peek().isSymbol(s)) {
			advance();
			return true;
		}
		return false;
	}

	protected void expectKeyword(String k) throws MdxException {
		if (!acceptKeyword(k)) {
			throw error(k);
		}
	}

	protected void expectSymbol(String s) throws MdxException {
		if (!acceptSymbol(s)) {
			throw error("'" + s + "'");
		}
	}

	protected void expectEnd() throws MdxException {
		// One trailing ';' is allowed. After it nothing but the end may follow.
		acceptSymbol(";");
		if (peek().kind != Kind.EOF) {
			throw error("end of statement");
		}
	}

	protected int expectInteger() throws MdxException {
		Token t = peek();
		if (t.kind != Kind.NUMBER) {
			throw error("a number");
		}
		try {
			// NUMBER tokens such as "1.5", or ones beyond int range, fail here. The token is not
			// consumed, so the error points at it. A negative value is never accepted, since '-'
			// is a separate symbol.
			int v = Integer.parseInt(t.text);
			advance();
			return v;
		} catch (NumberFormatException e) {
			throw error("a whole number");
		}
	}

	//
	// Statements
	//

	/**
	 * Parses one statement: select, drillthrough, create, update, drop or refresh.
	 *
	 * @return the statement
	 * @throws MdxException if the text is no valid statement
	 */
	public IStatement parseStatement() throws MdxException {
		final Token t = peek();
		final IStatement s;
		// ALTER goes through create(), which reads every keyword other than CREATE as an update.
		if (t.isKeyword("SELECT") || t.isKeyword("WITH")) {
			s = select();
		} else if (t.isKeyword("DRILLTHROUGH")) {
			s = drillthrough();
		} else if (t.isKeyword("CREATE") || t.isKeyword("UPDATE") || t.isKeyword("ALTER")) {
			s = create();
		} else if (t.isKeyword("DROP")) {
			s = drop();
		} else if (acceptKeyword("REFRESH")) {
			expectKeyword("CUBE");
			s = new RefreshStatement(cubeName());
		} else {
			throw error("SELECT, WITH, DRILLTHROUGH, CREATE, UPDATE, DROP or REFRESH");
		}
		expectEnd();
		return s;
	}

	/**
	 * Parses a select statement and nothing else.
	 */
	public ISelectStatement parseSelect() throws MdxException {
		if (!peek().isKeyword("SELECT") && !peek().isKeyword("WITH")) {
			throw error("SELECT or WITH");
		}
		ISelectStatement s = select();
		expectEnd();
		return s;
	}

	/**
	 * Parses a create, update or drop statement and nothing else.
	 */
	public IStatement parseDefinitionStatement() throws MdxException {
		final Token t = peek();
		final IStatement s;
		if (t.isKeyword("CREATE") || t.isKeyword("UPDATE") || t.isKeyword("ALTER")) {
			s = create();
		} else if (t.isKeyword("DROP")) {
			s = drop();
		} else {
			throw error("CREATE, UPDATE or DROP");
		}
		expectEnd();
		return s;
	}

	/**
	 * Parses a dotted name and nothing else.
	 */
	public ICompoundIdentifier parseIdentifierOnly() throws MdxException {
		ICompoundIdentifier id = identifier();
		expectEnd();
		return id;
	}

	/**
	 * Parses an expression and nothing else.
	 */
	public IExpression parseExpressionOnly() throws MdxException {
		IExpression e = expression();
		expectEnd();
		return e;
	}

	protected ISelectStatement select() throws MdxException {
		final List<IFormulaSpecification> with = new ArrayList<>();
		// Definitions follow one another with no separator. The loop stops at the first token that
		// is not MEMBER or SET.
		if (acceptKeyword("WITH")) {
			do {
				with.add(formula());
			} while (peek().isKeyword("MEMBER") || peek().isKeyword("SET"));
		}
		expectKeyword("SELECT");

		final List<IAxisSpecification> axes = new ArrayList<>();
		// "SELECT FROM cube" has no axes and gives an empty axis list.
		if (!peek().isKeyword("FROM")) {
			do {
				axes.add(axis());
			} while (acceptSymbol(","));
		}
		// Axes are stored by index; each index at most once and without gaps
		final AxisSpecification[] byIndex = new AxisSpecification[axes.size()];
		// For example, "ON 0, ON 2" has 2 axes, so index 2 is out of range and throws. "ON 1, ON
		// 0" is accepted and reordered. The cast holds because axis() builds AxisSpecification.
		for (IAxisSpecification a : axes) {
			int i = a.getName().getIndex();
			if (i >= byIndex.length) {
				throw new MdxException("MDX syntax error: axis " + a.getName() + " is used but not all the axes before it");
			}
			if (byIndex[i] != null) {
				throw new MdxException("MDX syntax error: axis " + a.getName() + " is used twice");
			}
			byIndex[i] = (AxisSpecification) a;
		}

		expectKeyword("FROM");
		final String cube = cubeName();

		AxisSpecification slicer = null;
		if (acceptKeyword("WHERE")) {
			// The slicer is an axis named SLICER_NAME, never non-empty, with no dimension
			// properties.
			slicer = new AxisSpecification(AxisName.SLICER_NAME, expression(), false, Collections.<IExpression> emptyList());
		}

		List<String> cellProperties = null;
		// CELL is optional before PROPERTIES. Names are upper-cased with Locale.ROOT. The list
		// stays null when the clause is absent, and otherwise holds at least one name.
		if (peek().isKeyword("CELL") || peek().isKeyword("PROPERTIES")) {
			acceptKeyword("CELL");
			expectKeyword("PROPERTIES");
			cellProperties = new ArrayList<>();
			do {
				Token t = peek();
				if (t.kind != Kind.NAME && t.kind != Kind.QUOTED_NAME) {
					throw error("a cell property name");
				}
				cellProperties.add(advance().text.toUpperCase(Locale.ROOT));
			} while (acceptSymbol(","));
		}

		return new SelectStatement(with, Arrays.<IAxisSpecification> asList(byIndex), slicer, new FromClause(cube),
				cellProperties);
	}

	protected String cubeName() throws MdxException {
		Token t = peek();
		// A cube name is a single bracketed name or an unreserved plain name. No dotted name is
		// read here.
		if (t.kind == Kind.QUOTED_NAME || (t.kind == Kind.NAME && !RESERVED.contains(t.text.toUpperCase(Locale.ROOT)))) {
			advance();
			return t.text;
		}
		throw error("a cube name");
	}

	protected AxisSpecification axis() throws MdxException {
		boolean nonEmpty = false;
		// NON is only valid as "NON EMPTY".
		if (acceptKeyword("NON")) {
			expectKeyword("EMPTY");
			nonEmpty = true;
		}
		final IExpression set = expression();
		final List<IExpression> props = new ArrayList<>();
		// DIMENSION is optional before PROPERTIES.
		if (peek().isKeyword("DIMENSION") || peek().isKeyword("PROPERTIES")) {
			acceptKeyword("DIMENSION");
			expectKeyword("PROPERTIES");
			do {
				props.add(identifier());
			} while (acceptSymbol(","));
		}
		expectKeyword("ON");
		final AxisName name;
		Token t = peek();
		// An axis is named by a number, by AXIS(n), or by a name AxisName.of recognises.
		if (t.kind == Kind.NUMBER) {
			name = AxisName.of(expectInteger());
		} else if (acceptKeyword("AXIS")) {
			expectSymbol("(");
			name = AxisName.of(expectInteger());
			expectSymbol(")");
		} else if (t.kind == Kind.NAME && AxisName.of(t.text) != null) {
			advance();
			name = AxisName.of(t.text);
		} else {
			throw error("an axis name (COLUMNS, ROWS, PAGES, CHAPTERS, SECTIONS, AXIS(n) or a number)");
		}
		return new AxisSpecification(name, set, nonEmpty, props);
	}

	protected FormulaSpecification formula() throws MdxException {
		final DefinedType type;
		if (acceptKeyword("MEMBER")) {
			type = DefinedType.Member;
		} else if (acceptKeyword("SET")) {
			type = DefinedType.Set;
		} else if (acceptKeyword("KPI")) {
			type = DefinedType.Kpi;
		} else {
			throw error("MEMBER or SET");
		}
		final ICompoundIdentifier name = identifier();
		expectKeyword("AS");
		final IExpression expression = formulaExpression();
		return new FormulaSpecification(type, name, expression, formulaProperties());
	}

	/** The expression of a formula: as written, or inside a string (older syntax). */
	protected IExpression formulaExpression() throws MdxException {
		// A string is taken as the old quoted form only when what follows ends the formula.
		// Otherwise it is parsed as a plain expression, so 'a' || 'b' stays a concatenation. The
		// inner parser must consume the whole string, and its error positions are within the
		// string.
		if (peek().kind == Kind.STRING && (peek(1).isSymbol(",") || peek(1).kind == Kind.EOF || peek(1).isSymbol(";")
				|| peek(1).isKeyword("MEMBER") || peek(1).isKeyword("SET") || peek(1).isKeyword("SELECT"))) {
			Token t = advance();
			MdxParser inner = new MdxParser(t.text);
			return inner.parseExpressionOnly();
		}
		return expression();
	}

	protected Map<String, IExpression> formulaProperties() throws MdxException {
		final Map<String, IExpression> props = new LinkedHashMap<>();
		while (peek().isSymbol(",")) {
			advance();
			Token t = peek();
			if (t.kind != Kind.NAME && t.kind != Kind.QUOTED_NAME) {
				throw error("a property name");
			}
			advance();
			expectSymbol("=");
			// Property names keep their case and order. A repeated name replaces the earlier
			// value.
			props.put(t.text, expression());
		}
		return props;
	}

	protected IStatement drillthrough() throws MdxException {
		expectKeyword("DRILLTHROUGH");
		// -1 means no MAXROWS was given. Options come in any order, may repeat, and the last one
		// wins.
		int maxRows = -1;
		int firstRow = 0;
		boolean more = true;
		while (more) {
			if (acceptKeyword("MAXROWS")) {
				maxRows = expectInteger();
			} else if (acceptKeyword("FIRSTROWSET") || acceptKeyword("FIRSTROW")) {
				firstRow = expectInteger();
			} else {
				more = false;
			}
		}
		final ISelectStatement select = select();
		final List<IExpression> returned = new ArrayList<>();
		if (acceptKeyword("RETURN")) {
			do {
				returned.add(expression());
			} while (acceptSymbol(","));
		}
		return new DrillthroughStatement(select, maxRows, firstRow, returned);
	}

	protected IStatement create() throws MdxException {
		// The caller has checked the keyword, so anything but CREATE (UPDATE or ALTER) becomes an
		// update.
		final StatementType type = advance().isKeyword("CREATE") ? StatementType.CREATE : StatementType.UPDATE;
		// At most one of SESSION or GLOBAL. GLOBAL is read the same as giving neither.
		boolean session = acceptKeyword("SESSION");
		if (!session) {
			acceptKeyword("GLOBAL");
		}
		final DefinedType definedType;
		if (acceptKeyword("MEMBER")) {
			definedType = DefinedType.Member;
		} else if (acceptKeyword("SET")) {
			definedType = DefinedType.Set;
		} else if (acceptKeyword("KPI")) {
			definedType = DefinedType.Kpi;
		} else {
			throw error("MEMBER, SET or KPI");
		}
		final ICompoundIdentifier fullName = identifier();
		// The first part names the cube: [Sales].[Measures].[x] gives cube "Sales" and name
		// [Measures].[x].
		if (fullName.getParts().size() < 2) {
			throw new MdxException("MDX syntax error: " + fullName + " must start with the cube name");
		}
		final String cube = fullName.getParts().get(0);
		final ICompoundIdentifier name = new CompoundIdentifier(fullName.getParts().subList(1, fullName.getParts().size()));
		IExpression expression = null;
		// CREATE always needs AS. An update may omit it, leaving the expression null.
		if (type == StatementType.CREATE || peek().isKeyword("AS")) {
			expectKeyword("AS");
			expression = formulaExpression();
		}
		final FormulaSpecification formula = new FormulaSpecification(definedType, name, expression, formulaProperties());
		return new CreateStatement(type, cube, formula, session);
	}

	protected IStatement drop() throws MdxException {
		expectKeyword("DROP");
		final String dropType;
		if (acceptKeyword("MEMBER")) {
			dropType = "member";
		} else if (acceptKeyword("SET")) {
			dropType = "set";
		} else if (acceptKeyword("KPI")) {
			dropType = "kpi";
		} else {
			throw error("MEMBER, SET or KPI");
		}
		final ICompoundIdentifier fullName = identifier();
		if (fullName.getParts().size() < 2) {
			throw new MdxException("MDX syntax error: " + fullName + " must start with the cube name");
		}
		final String cube = fullName.getParts().get(0);
		final String element = new CompoundIdentifier(fullName.getParts().subList(1, fullName.getParts().size())).toString();
		return new DropStatement(dropType, cube, element);
	}

	//
	// Identifiers
	//

	/** One name part: [x], &amp;[x] or an unreserved plain name. */
	protected boolean isNamePart(Token t) {
		return t.kind == Kind.QUOTED_NAME || t.kind == Kind.KEY
				|| (t.kind == Kind.NAME && !RESERVED.contains(t.text.toUpperCase(Locale.ROOT)));
	}

	/** A dotted name, each part a name (no properties nor functions). */
	protected ICompoundIdentifier identifier() throws MdxException {
		final List<String> parts = new ArrayList<>();
		final List<Boolean> quoted = new ArrayList<>();
		do {
			Token t = peek();
			if (!isNamePart(t)) {
				throw error("a name");
			}
			advance();
			parts.add(t.text);
			// The quoted flag is true for both [x] and &[x].
			quoted.add(t.kind != Kind.NAME);
		} while (acceptSymbol("."));
		return newIdentifier(parts, quoted);
	}

	protected static CompoundIdentifier newIdentifier(List<String> parts, List<Boolean> quoted) {
		boolean[] q = new boolean[quoted.size()];
		for (int i = 0; i < q.length; i++) {
			q[i] = quoted.get(i);
		}
		return new CompoundIdentifier(parts, q);
	}

	//
	// Expressions
	//

	/** expression := xor {OR xor} */
	public IExpression expression() throws MdxException {
		IExpression left = xorExpression();
		while (acceptKeyword("OR")) {
			// The chain is left-associative: a OR b OR c is (a OR b) OR c. The same holds for XOR,
			// AND and the arithmetic operators.
			left = infix("OR", left, xorExpression());
		}
		return left;
	}

	protected IExpression xorExpression() throws MdxException {
		IExpression left = andExpression();
		while (acceptKeyword("XOR")) {
			left = infix("XOR", left, andExpression());
		}
		return left;
	}

	protected IExpression andExpression() throws MdxException {
		IExpression left = notExpression();
		while (acceptKeyword("AND")) {
			left = infix("AND", left, notExpression());
		}
		return left;
	}

	protected IExpression notExpression() throws MdxException {
		if (acceptKeyword("NOT")) {
			// NOT binds looser than comparisons: NOT a = b is NOT (a = b).
			return new FunctionCall("NOT", Syntax.Prefix, Collections.singletonList(notExpression()));
		}
		return comparison();
	}

	protected IExpression comparison() throws MdxException {
		IExpression left = additive();
		Token t = peek();
		// Comparisons are not chained. In a = b = c the second "=" is left over and fails at the
		// caller.
		if (t.isSymbol("=") || t.isSymbol("<>") || t.isSymbol("<") || t.isSymbol(">") || t.isSymbol("<=")
				|| t.isSymbol(">=")) {
			advance();
			return infix(t.text, left, additive());
		}
		// "IS NULL" becomes a one-argument prefix call. Any other IS compares two expressions.
		if (acceptKeyword("IS")) {
			if (acceptKeyword("NULL")) {
				return new FunctionCall("IS NULL", Syntax.Prefix, Collections.singletonList(left));
			}
			return infix("IS", left, additive());
		}
		return left;
	}

	protected IExpression additive() throws MdxException {
		IExpression left = multiplicative();
		while (peek().isSymbol("+") || peek().isSymbol("-") || peek().isSymbol("||")) {
			String op = advance().text;
			left = infix(op, left, multiplicative());
		}
		return left;
	}

	protected IExpression multiplicative() throws MdxException {
		IExpression left = unary();
		while (peek().isSymbol("*") || peek().isSymbol("/")) {
			String op = advance().text;
			left = infix(op, left, unary());
		}
		return left;
	}

	protected IExpression unary() throws MdxException {
		if (acceptSymbol("-")) {
			IExpression e = unary();
			// A negated numeric literal is folded into a literal. 2147483648 is already a double,
			// so -2147483648 folds to a double.
			if (e instanceof Literal && ((Literal) e).getType() == Literal.Type.NUMERIC) {
				Number n = (Number) ((Literal) e).getValue();
				return Literal.createNumber(n instanceof Integer ? (Number) Integer.valueOf(-n.intValue())
						: (Number) Double.valueOf(-n.doubleValue()));
			}
			return new FunctionCall("-", Syntax.Prefix, Collections.singletonList(e));
		}
		// A unary plus is dropped.
		if (acceptSymbol("+")) {
			return unary();
		}
		return range();
	}

	protected IExpression range() throws MdxException {
		IExpression left = postfix();
		// One ':' between two dotted forms, as in [a]:[b]. Ranges do not chain.
		if (acceptSymbol(":")) {
			return infix(":", left, postfix());
		}
		return left;
	}

	protected static FunctionCall infix(String op, IExpression left, IExpression right) {
		return new FunctionCall(op, Syntax.Infix, Arrays.asList(left, right));
	}

	/**
	 * A primary followed by dotted parts: more name parts while the primary is a name, then
	 * properties (<code>.Members</code>) and methods (<code>.Item(0)</code>).
	 */
	protected IExpression postfix() throws MdxException {
		final Token first = peek();
		IExpression e;
		List<String> parts = null;
		List<Boolean> quoted = null;
		// A name part starts a dotted identifier, except a plain name followed by '(', which is a
		// function, and NULL. A bracketed name before '(' still starts an identifier.
		if (isNamePart(first) && !(first.kind == Kind.NAME && peek(1).isSymbol("("))
				&& !(first.kind == Kind.NAME && isLiteralKeyword(first))) {
			advance();
			parts = new ArrayList<>();
			quoted = new ArrayList<>();
			parts.add(first.text);
			quoted.add(first.kind != Kind.NAME);
			e = null;
		} else {
			e = primary();
		}
		while (peek().isSymbol(".")) {
			Token t = peek(1);
			// After a dot, a plain name followed by '(' is a method whose first argument is what
			// precedes the dot. For example, [Geo].[Europe].Children is the identifier
			// [Geo].[Europe] with the property Children. Once a property or method is applied,
			// parts is null, so later names become properties, not name parts.
			if (t.kind == Kind.NAME && peek(2).isSymbol("(")) {
				// method call
				advance();
				advance();
				advance();
				IExpression target = e != null ? e : newIdentifier(parts, quoted);
				parts = null;
				List<IExpression> args = new ArrayList<>();
				args.add(target);
				// ".Item()" gives a method with only its target as argument.
				if (!peek().isSymbol(")")) {
					args.addAll(arguments(")"));
				}
				expectSymbol(")");
				e = new FunctionCall(t.text, Syntax.Method, args);
			} else if (t.kind == Kind.NAME && (PROPERTIES.contains(t.text.toUpperCase(Locale.ROOT)) || e != null)) {
				advance();
				advance();
				IExpression target = e != null ? e : newIdentifier(parts, quoted);
				parts = null;
				e = new FunctionCall(t.text, Syntax.Property, Collections.singletonList(target));
			} else if (parts != null && isNamePart(t)) {
				advance();
				advance();
				parts.add(t.text);
				quoted.add(t.kind != Kind.NAME);
			} else {
				// The dot is skipped so the error names the token after it.
				advance();
				throw error("a name, a property or a method");
			}
		}
		return e != null ? e : newIdentifier(parts, quoted);
	}

	protected static boolean isLiteralKeyword(Token t) {
		return t.isKeyword("NULL");
	}

	protected IExpression primary() throws MdxException {
		final Token t = peek();
		switch (t.kind) {
		case NUMBER: {
			advance();
			// An integer form that fits an int is an Integer. 3000000000 or 1.0 becomes a Double.
			if (t.text.indexOf('.') < 0 && t.text.indexOf('e') < 0 && t.text.indexOf('E') < 0) {
				try {
					return Literal.createNumber(Integer.valueOf(t.text));
				} catch (NumberFormatException e) {
					// Too large for an int: kept as a double
				}
			}
			return Literal.createNumber(Double.valueOf(t.text));
		}
		case STRING:
			advance();
			return Literal.createString(t.text);
		case SYMBOL:
			// "()" gives a Parentheses call with one empty argument, from arguments().
			if (t.isSymbol("(")) {
				advance();
				List<IExpression> args = arguments(")");
				expectSymbol(")");
				return new FunctionCall("()", Syntax.Parentheses, args);
			}
			if (t.isSymbol("{")) {
				advance();
				// "{}" is the empty set, with no arguments.
				List<IExpression> args = peek().isSymbol("}") ? Collections.<IExpression> emptyList() : arguments("}");
				expectSymbol("}");
				return new FunctionCall("{}", Syntax.Braces, args);
			}
			break;
		case NAME:
			if (acceptKeyword("NULL")) {
				return Literal.NULL;
			}
			if (t.isKeyword("CASE")) {
				return caseExpression();
			}
			if (peek(1).isSymbol("(")) {
				advance();
				advance();
				// f() has no arguments. f(,) has two empty arguments.
				List<IExpression> args = peek().isSymbol(")") ? Collections.<IExpression> emptyList() : arguments(")");
				expectSymbol(")");
				return new FunctionCall(t.text, Syntax.Function, args);
			}
			break;
		default:
			break;
		}
		throw error("an expression");
	}

	/** Comma-separated arguments, where an argument may be left empty. */
	protected List<IExpression> arguments(String closing) throws MdxException {
		// An empty slot becomes an empty-argument literal: f(a,,b) gives a, empty, b. A trailing
		// comma adds an empty last argument.
		final List<IExpression> args = new ArrayList<>();
		do {
			if (peek().isSymbol(",") || peek().isSymbol(closing)) {
				args.add(Literal.createEmptyArgument());
			} else {
				args.add(expression());
			}
		} while (acceptSymbol(","));
		return args;
	}

	protected IExpression caseExpression() throws MdxException {
		expectKeyword("CASE");
		final List<IExpression> args = new ArrayList<>();
		// The arguments are the tested value (empty for a searched CASE), then WHEN/THEN pairs,
		// then ELSE or empty. For example, CASE WHEN x THEN 1 END gives [empty, x, 1, empty].
		args.add(peek().isKeyword("WHEN") ? Literal.createEmptyArgument() : expression());
		if (!peek().isKeyword("WHEN")) {
			throw error("WHEN");
		}
		while (acceptKeyword("WHEN")) {
			args.add(expression());
			expectKeyword("THEN");
			args.add(expression());
		}
		args.add(acceptKeyword("ELSE") ? expression() : Literal.createEmptyArgument());
		expectKeyword("END");
		return new FunctionCall("CASE", Syntax.Case, args);
	}

}
