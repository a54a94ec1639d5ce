package com.syvirel.pivot.mdx.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.context.impl.MdxContext;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.ContextValuesDescription;
import com.syvirel.biz.pivot.impl.CubeTestSupport;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A calculated member the description gives in the shared MDX context of its cube. */
class DescribedMembersTest {

	@Test
	void calculatedMemberOfTheDescription() throws Exception {
		IActivePivotManagerDescription d = CubeTestSupport.description();
		MdxContext mdx = new MdxContext();
		mdx.setCalculatedMembers(List.of(new CalculatedMemberDescription("[Measures].[Half]", "[Measures].[Amount.SUM] / 2")));
		ContextValuesDescription shared = new ContextValuesDescription();
		shared.addValues(List.of(mdx));
		d.getSchemas().get(0).getActivePivotSchemaDescription().getActivePivotInstanceDescriptions().get(0).getActivePivotDescription()
				.setSharedContexts(shared);
		IActivePivotManager m = CubeTestSupport.manager(d);
		CubeTestSupport.add(m, null, new Object[] { 1L, "D1", "B1", "EUR", 10.0 }, new Object[] { 2L, "D2", "B3", "USD", 3.0 });
		BasicSelectExecutor ex = new BasicSelectExecutor(m.getCatalogs().get("Catalog"),
				"SELECT {[Measures].[Amount.SUM], [Measures].[Half]} ON 0, [Desk].[Desk].[Desk].Members ON 1 FROM [Trading]", null);
		ex.parseAndGetPivot();
		ex.executeOn(MdxJobsTest.behindCheck(CubeTestSupport.head(m)));
		assertEquals(List.of(10.0, 5.0, 3.0, 1.5), MdxJobsTest.values(ex.getResult()));
	}
}
