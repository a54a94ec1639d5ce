package com.syvirel.pivot.mdx.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.InvalidLicenseException;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContext;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.dto.CellDTO;
import com.syvirel.biz.pivot.dto.CellSetDTO;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.impl.CubeTestSupport;
import com.syvirel.biz.pivot.query.impl.HeadersOnlyDrillthroughExecutor;
import com.syvirel.biz.pivot.query.impl.MDXQuery;
import com.syvirel.biz.pivot.streaming.impl.MdxStreamHelper;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.realtime.impl.MdxRegistration;
import com.syvirel.pivot.mdx.result.impl.MdxCellIterator;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.result.impl.MdxDrillthroughRowset;
import com.syvirel.pivot.mdx.statement.ICreateStatement;
import com.syvirel.pivot.mdx.statement.IDropStatement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The MDX jobs on the shipped cube Trading fed with rows, evaluated behind the licence check. */
@Timeout(60)
class MdxJobsTest {

	IActivePivotManager manager;

	ICatalog catalog;

	@BeforeEach
	void feed() throws Exception {
		manager = CubeTestSupport.manager();
		catalog = manager.getCatalogs().get("Catalog");
		CubeTestSupport.add(manager, null, new Object[] { 1L, "D1", "B1", "EUR", 10.0 }, new Object[] { 2L, "D1", "B2", "USD", 5.0 },
				new Object[] { 3L, "D2", "B3", "EUR", 7.0 });
	}

	/** The version, whose queries run through the attached query its execute would run (past the licence check). */
	static IActivePivotVersion behindCheck(ActivePivotVersion v) {
		return (IActivePivotVersion) Proxy.newProxyInstance(MdxJobsTest.class.getClassLoader(), new Class<?>[] { IActivePivotVersion.class },
				(p, m, a) -> {
					try {
						return "execute".equals(m.getName()) && a.length == 1 && a[0] instanceof IQuery ? CubeTestSupport.run(v, (IQuery<?>) a[0])
								: m.invoke(v, a);
					} catch (InvocationTargetException | ExecutionException e) {
						throw e.getCause();
					}
				});
	}

	MdxCellSet select(String mdx) throws Exception {
		BasicSelectExecutor ex = new BasicSelectExecutor(catalog, mdx, null);
		ex.parseAndGetPivot();
		ex.executeOn(behindCheck(CubeTestSupport.head(manager)));
		return ex.getResult();
	}

	static List<Object> values(MdxCellSet cs) {
		List<Object> r = new ArrayList<>();
		MdxCellIterator it = new MdxCellIterator(cs);
		while (it.hasNextCell()) {
			it.nextCell();
			r.add(it.getPropertyValue("VALUE"));
		}
		return r;
	}

	@Test
	void selectGivesTheCells() throws Exception {
		MdxCellSet cs = select("WITH MEMBER [Measures].[Twice] AS [Measures].[Amount.SUM] * 2 SELECT {[Measures].[Amount.SUM], [Measures].[Twice]} ON 0,"
				+ " [Desk].[Desk].[Desk].Members ON 1 FROM [Trading] WHERE [Currency].[Currency].[AllMember].[EUR]");
		assertEquals(List.of(10.0, 20.0, 7.0, 14.0), values(cs));
		CellSetDTO dto = MdxStreamHelper.convertToCellSetDTO(cs, false);
		assertEquals(2, dto.getAxes().size());
		assertEquals("D2", dto.getAxes().get(1).getPositions().get(1).getMembers().get(0).getCaption());
		CellDTO last = dto.getCells().get(3);
		assertEquals(3, last.getOrdinal());
		assertEquals(14.0, ((Number) last.getValue()).doubleValue());
	}

	@Test
	void drillthroughRowsAndHeaders() throws Exception {
		String mdx = "DRILLTHROUGH SELECT FROM [Trading] WHERE [Measures].[Amount.SUM]";
		BasicDrillthroughExecutor ex = new BasicDrillthroughExecutor(catalog, mdx, null);
		ex.parseAndGetPivot();
		ex.executeOn(behindCheck(CubeTestSupport.head(manager)));
		MdxDrillthroughRowset rows = ex.getResult();
		assertEquals(3, rows.getRowCount());
		List<String> names = new ArrayList<>();
		for (IDrillthroughHeader h : rows.getHeaders()) {
			names.add(h.getName());
		}
		assertEquals(List.of("Amount", "Book", "Currency", "Desk", "TradeId"), names);
		double total = 0;
		for (IDrillthroughRow r : rows.getRows()) {
			total += Double.parseDouble(String.valueOf(r.getContent()[0]));
		}
		assertEquals(22.0, total);
		HeadersOnlyDrillthroughExecutor headers = new HeadersOnlyDrillthroughExecutor(catalog, mdx);
		headers.parseAndGetPivot();
		headers.executeOn(behindCheck(CubeTestSupport.head(manager)));
		assertEquals(rows.getHeaders().size(), headers.getResult().size());
	}

	@Test
	void createAndDropCalculatedMemberAndNamedSet() throws Exception {
		String[] create = { "CREATE MEMBER [Trading].[Measures].[Half] AS [Measures].[Amount.SUM] / 2",
				"CREATE SET [Trading].[Desks] AS [Desk].[Desk].[Desk].Members" };
		for (String c : create) {
			new BasicCreateExecutor(catalog, (ICreateStatement) MdxParsingUtils.parseMDX(c), c, null, null, null).execute();
		}
		assertEquals(List.of(7.5, 3.5), values(select("SELECT [Measures].[Half] ON 0, [Desks] ON 1 FROM [Trading]")));
		for (String d : new String[] { "DROP MEMBER [Trading].[Measures].[Half]", "DROP SET [Trading].[Desks]" }) {
			new BasicDropExecutor(catalog, (IDropStatement) MdxParsingUtils.parseMDX(d), d, null, null).execute();
		}
		// dropped: the name of no member is ignored (as the context says by default), of no set refused
		assertEquals(List.of(), values(select("SELECT {[Measures].[Half]} ON 0 FROM [Trading]")));
		MdxException gone = assertThrows(MdxException.class, () -> select("SELECT [Desks] ON 0 FROM [Trading]"));
		assertTrue(gone.getMessage().contains("[Desks]"), gone.getMessage());
	}

	@Test
	void registeredSelectIsToldOfChangedCells() throws Exception {
		List<Object> seen = new ArrayList<>();
		MdxRegistration reg = new MdxRegistration(catalog, "SELECT [Desk].[Desk].[Desk].Members ON 0 FROM [Trading] WHERE [Measures].[Amount.SUM]",
				new MdxRegistration.IRTCallback() {
					public void onFailure(com.selsaren.multiversion.IEpoch epoch, MdxException e) {
						seen.add(e);
					}

					public void onCellSet(MdxCellSet cellSet) {
						seen.add(values(cellSet));
					}

					public void onCells(com.selsaren.multiversion.IEpoch epoch, com.syvirel.pivot.mdx.plan.impl.CellPlanResult.ICellPlanResultIterator it) {
						it.startIteration();
						while (it.hasNext()) {
							it.next();
							seen.add(it.getPropertyValue("VALUE"));
						}
					}

					public void beforeUpdate() {
					}

					public void afterUpdate() {
					}

					public void atRestart() {
						seen.add("restart");
					}
				}, 1, 0) {
			@Override
			protected BasicSelectExecutor createExecutor() {
				return new BasicSelectExecutor(catalog, mdx, null) {
					@Override
					public void executeOn(IActivePivotVersion version) throws MdxException {
						super.executeOn(behindCheck((ActivePivotVersion) version));
					}
				};
			}
		};
		reg.start();
		CubeTestSupport.add(manager, null, new Object[] { 4L, "D2", "B3", "USD", 1.0 });
		for (int i = 0; i < 500 && seen.size() < 2; i++) {
			Thread.sleep(10); // the cube notifies its listeners in a task of its own
		}
		reg.cancel();
		assertEquals(List.of(List.of(15.0, 7.0), 8.0), seen);
	}

	@Test
	void refusals() throws Exception {
		// the normal path: the attached query of an MDXQuery asks the version's execute, which the licence refuses,
		// also on a cube without data (whose hierarchies hold no member yet)
		IActivePivotManager empty = (IActivePivotManager) CubeTestSupport.build()[0];
		Exception e = assertThrows(Exception.class, () -> CubeTestSupport.run(CubeTestSupport.head(empty), new MDXQuery("SELECT FROM [Trading]")));
		Throwable t = e;
		while (t != null && !(t instanceof InvalidLicenseException)) {
			t = t.getCause();
		}
		assertTrue(t != null, e.toString());
		MdxException parse = assertThrows(MdxException.class, () -> select("SELECT [Measures].[Amount.SUM] ON FROM [Trading]"));
		assertTrue(parse.getMessage().contains("ON"), parse.getMessage());
		MdxContext strict = new MdxContext();
		strict.setIgnoreInvalidMembers(false);
		CubeTestSupport.cube(manager).getContext().set(IMdxContext.class, strict);
		MdxException unknown = assertThrows(MdxException.class, () -> select("SELECT [Desk].[Desk].[AllMember].[D9] ON 0 FROM [Trading]"));
		assertTrue(unknown.getMessage().contains("D9"), unknown.getMessage());
	}
}
