package com.syvirel.pivot.mdx.parser.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.ICreateStatement;
import com.syvirel.pivot.mdx.statement.IDrillthroughStatement;
import com.syvirel.pivot.mdx.statement.IDropStatement;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.IStatement.StatementType;
import com.syvirel.pivot.mdx.statement.impl.FunctionCall;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MdxParsingUtilsTest {

	@Test
	void selectParsesIntoItsParts() throws MdxException {
		ISelectStatement s = MdxParsingUtils.parseSelect("WITH MEMBER [Measures].[x] AS [Measures].[a] * 2, FORMAT_STRING = '#.0'"
				+ " SELECT NON EMPTY CrossJoin([Geo].[City].Members, {[Time].[2020], [Time].[2021]})"
				+ " DIMENSION PROPERTIES MEMBER_CAPTION ON ROWS, {[Measures].[x]} ON 0"
				+ " FROM [Cube] WHERE ([Book].[B1]) CELL PROPERTIES VALUE, FORMATTED_VALUE;");
		assertEquals("Cube", s.getFromClause().getCube());
		IFormulaSpecification f = s.getWithList().get(0);
		assertEquals(Arrays.asList("Measures", "x"), f.getName().getParts());
		assertEquals("*", ((FunctionCall) f.getExpression()).getName());
		assertTrue(f.getProperty("format_string") != null);
		assertEquals(2, s.getAxes().size());
		assertEquals("COLUMNS", s.getAxes().get(0).getName().getName());
		assertTrue(s.getAxes().get(1).isNonEmpty());
		assertEquals("CrossJoin", ((FunctionCall) s.getAxes().get(1).getExpression()).getName());
		assertEquals(1, s.getAxes().get(1).getPropertyExpressions().size());
		assertEquals(Arrays.asList("VALUE", "FORMATTED_VALUE"), s.getCellProperties());
		// printed back, the statement parses into the same text
		assertEquals(s.toString(), MdxParsingUtils.parseSelect(s.toString()).toString());
	}

	@Test
	void otherStatements() throws MdxException {
		IDrillthroughStatement d = (IDrillthroughStatement) MdxParsingUtils
				.parseMDX("DRILLTHROUGH MAXROWS 10 FIRSTROWSET 5 SELECT FROM [Cube] WHERE [Measures].[a] RETURN [Id]");
		assertEquals(10, d.getMaxRows());
		assertEquals(5, d.getFirstRow());
		assertEquals(1, d.getReturnAttributes().size());
		ICreateStatement c = (ICreateStatement) MdxParsingUtils
				.parseMdxDefinitionStatement("CREATE SESSION MEMBER [Cube].[Measures].[y] AS 1 + 2");
		assertEquals("Cube", c.getCubeName());
		assertEquals(IFormulaSpecification.DefinedType.Member, c.getDefinedType());
		IDropStatement drop = (IDropStatement) MdxParsingUtils.parseMDX("DROP SET [Cube].[s]");
		assertEquals("set", drop.getDropType());
		assertEquals("[s]", drop.getElementName());
		assertEquals(StatementType.UPDATE, MdxParsingUtils.parseMDX("UPDATE MEMBER [Cube].[Measures].[y], CAPTION = 'Y'").getType());
		assertEquals(Arrays.asList("Geo", "a]b", "c"), MdxParsingUtils.parseUniqueName("[Geo].[a]]b].c").getParts());
	}

	@Test
	void badStatementsAreRefused() {
		MdxException e = assertThrows(MdxException.class, () -> MdxParsingUtils.parseMDX("SELECT {[a]} ON COLUMNS FROM"));
		assertTrue(e.getMessage().contains("expected a cube name"), e.getMessage());
		assertThrows(MdxException.class, () -> MdxParsingUtils.parseSelect("SELECT [a] ON ROWS FROM [C]"));
		assertThrows(MdxException.class, () -> MdxParsingUtils.parseSelect("SELECT [a] ON 0, [b] ON 0 FROM [C]"));
		assertThrows(MdxException.class, () -> MdxParsingUtils.parseMDX("SELECT [a ON 0 FROM [C]"));
		assertThrows(MdxException.class, () -> MdxParsingUtils.parseUniqueName("[a].[b] + 1"));
	}

}
