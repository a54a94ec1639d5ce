package com.syvirel.biz.pivot.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.context.subcube.impl.SubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessorCreationContext;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.impl.AggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.PartialProviderDefinition;
import com.syvirel.biz.pivot.definitions.impl.PostProcessorDescription;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPrefetcher;
import com.syvirel.biz.pivot.query.aggregates.IAdvancedAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.impl.GetAggregatesQuery;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.fwk.QuartetExtendedPluginValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Each aggregate provider kind a description names, with a post-processed measure and a sub-cube. */
class ProvidersTest {

	static final String D1 = "AllMember\\D1|AllMember|AllMember";

	/** The post-processor the description names: twice its underlying measure. */
	@QuartetExtendedPluginValue(intf = IPostProcessor.class, key = "TWICE")
	public static class Twice implements IPostProcessor<Double> {
		final String name;
		final IPostProcessorCreationContext creation;
		Properties properties;

		public Twice(String name, IPostProcessorCreationContext creation) {
			this.name = name;
			this.creation = creation;
		}

		public String getType() {
			return "TWICE";
		}

		public String getName() {
			return name;
		}

		public void init(Properties properties) {
			this.properties = properties;
		}

		public Properties getProperties() {
			return properties;
		}

		public void compute(ILocation location, IAdvancedAggregatesRetriever retriever) {
			var result = retriever.retrieveAggregates(location, properties.getProperty(UNDERLYING_MEASURES));
			result.forEachPoint((point, row) -> {
				retriever.write(point, 2 * result.getColumn(0).readDouble(row));
				return true;
			});
		}

		public List<String> getContinuousQueryHandlerKeys() {
			return null;
		}

		public List<IPrefetcher> getPrefetchers() {
			return List.of(locations -> AggregatesRetrievalDescription.toRetrievalsDescription(locations,
					List.of(properties.getProperty(UNDERLYING_MEASURES)), creation.getMeasuresProvider()));
		}

		public Set<Class<? extends IContextValue>> getContextDependencies() {
			return null;
		}

		public int getOutputType() {
			return com.selsaren.store.Types.TYPE_DOUBLE;
		}
	}

	/** The shipped description with the provider of that key (MULTI: a map partial provider on the desks over a just-in-time one) and the measure Twice. */
	static IActivePivotManager manager(String key) throws Exception {
		return manager(key, "Desk");
	}

	/** As {@link #manager(String)}, the MULTI partial provider on the hierarchy of that dimension. */
	static IActivePivotManager manager(String key, String partial) throws Exception {
		IActivePivotManagerDescription d = CubeTestSupport.description();
		IActivePivotDescription cube = d.getSchemas().get(0).getActivePivotSchemaDescription().getActivePivotInstanceDescriptions().get(0)
				.getActivePivotDescription();
		AggregateProviderDefinition provider = new AggregateProviderDefinition(key, new Properties());
		if ("MULTI".equals(key)) {
			provider.getProperties().setProperty("underlyingProvider.pluginKey", "JUST_IN_TIME");
			Map<String, Map<String, String>> scope = new HashMap<>(Map.of(partial, new HashMap<>(Map.of(partial, partial))));
			provider.setPartialProviders(new ArrayList<>(List.of(new PartialProviderDefinition("MAP", scope, new ArrayList<>(List.of("Amount.SUM")), null))));
		}
		cube.setAggregateProvider(provider);
		Properties pp = new Properties();
		pp.setProperty(IPostProcessor.UNDERLYING_MEASURES, "Amount.SUM");
		cube.getMeasuresDescription().getPostProcessorsDescription().add(new PostProcessorDescription("Twice", "TWICE", pp));
		IActivePivotManager m = CubeTestSupport.manager(d);
		CubeTestSupport.add(m, null, CubeJobsTest.ROWS);
		return m;
	}

	/** location/measure to value, for the measures Amount.SUM and Twice */
	static Map<String, Object> cells(IActivePivotManager m, ILocation... locations) throws Exception {
		Map<String, Object> values = new TreeMap<>();
		CubeTestSupport.run(CubeTestSupport.head(m), new GetAggregatesQuery(List.of(locations), List.of("Amount.SUM", "Twice")))
				.forEachCell((l, measure, value) -> values.put(l + "/" + measure, value) == null);
		return values;
	}

	static Map<String, Object> expected(Object... pairs) {
		Map<String, Object> values = new TreeMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put(pairs[i] + "/Amount.SUM", pairs[i + 1]);
			values.put(pairs[i] + "/Twice", 2 * (Double) pairs[i + 1]);
		}
		return values;
	}

	@ParameterizedTest
	@ValueSource(strings = { "BITMAP", "JUST_IN_TIME", "MAP", "MULTI" })
	void eachProviderKind(String key) throws Exception {
		IActivePivotManager m = manager(key);
		ILocation range = new Location(new Object[][] { { "AllMember", new ArrayList<>(List.of("D1", "D2")) }, { "AllMember", "EUR" }, { "AllMember" } });
		assertEquals(expected(CubeJobsTest.TOP, 17.5, D1, 15.0, "AllMember\\D1\\B1|AllMember|AllMember", 10.0, "AllMember\\D1\\B2|AllMember|AllMember", 5.0,
				"AllMember\\D1|AllMember\\EUR|AllMember", 10.0, "AllMember\\D2|AllMember\\EUR|AllMember", 2.5),
				cells(m, new Location(CubeJobsTest.TOP), new Location(D1), new Location("AllMember\\D1\\[*]|AllMember|AllMember"), range));
		// a sub-cube that grants desk D1 only hides D2 (trade 3), in the totals too
		SubCubeProperties subCube = new SubCubeProperties();
		subCube.grantMembers("Desk", "Desk", List.of("AllMember", "D1"));
		CubeTestSupport.head(m).getContext().set(ISubCubeProperties.class, subCube);
		assertEquals(expected(CubeJobsTest.TOP, 15.0, "AllMember\\D1|AllMember\\EUR|AllMember", 10.0, "AllMember\\D1|AllMember\\USD|AllMember", 5.0),
				cells(m, new Location(CubeJobsTest.TOP), new Location("AllMember\\[*]|AllMember\\[*]|AllMember")));
		CubeTestSupport.head(m).getContext().set(ISubCubeProperties.class, null);
		// trade 1 removed: its book B1 goes
		CubeTestSupport.remove(m, CubeJobsTest.ROWS[0]);
		assertEquals(expected(CubeJobsTest.TOP, 7.5, "AllMember\\D1\\B2|AllMember|AllMember", 5.0, "AllMember\\D2\\B3|AllMember|AllMember", 2.5),
				cells(m, new Location(CubeJobsTest.TOP), new Location("AllMember\\[*]\\[*]|AllMember|AllMember")));
	}

	@Test
	void partialProviderOnCurrencyExpandsAWildcard() throws Exception {
		assertEquals(expected("AllMember|AllMember\\EUR|AllMember", 12.5, "AllMember|AllMember\\USD|AllMember", 5.0),
				cells(manager("MULTI", "Currency"), new Location("AllMember|AllMember\\[*]|AllMember")));
	}

	@Test
	void partialProviderOnCurrencyExpandsACommitsImpact() throws Exception {
		IActivePivotManager m = manager("MULTI", "Currency");
		List<IActivePivotTransactionInfo> commits = CubeTestSupport.commits(CubeTestSupport.cube(m));
		CubeTestSupport.add(m, null, new Object[] { 4L, "D2", "B3", "USD", 1.0 });
		CubeTestSupport.cube(m).awaitNotifications();
		// the partial provider, on Currency only, expands the impact of the commit
		assertEquals(Set.of(new Location("AllMember|AllMember\\USD|AllMember")),
				commits.get(0).computeAddedObjectsImpact(List.of(new Location("AllMember|AllMember\\[*]|AllMember"))));
	}
}
