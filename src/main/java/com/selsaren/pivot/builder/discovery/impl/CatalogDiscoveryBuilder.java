/*
 * Turns a catalog into a CatalogDiscovery tree of plain description objects. withCatalog walks
 * every cube name in the catalog, wraps each in an MdxCube and reads its current version. It
 * gathers measures, named sets, axis dimensions, default members, KPIs, context values and measure
 * groups through the static helpers, then hands them to CubeDiscoveryBuilder. build then pairs the
 * stored name with the resulting cube list. The static helpers only read the cube or version they
 * are given, so other code can also call them on their own.
 */
package com.selsaren.pivot.builder.discovery.impl;

import com.selsaren.pivot.json.discovery.CatalogDiscovery;
import com.selsaren.pivot.json.discovery.CubeDiscovery;
import com.selsaren.pivot.json.discovery.DefaultMemberDiscovery;
import com.selsaren.pivot.json.discovery.JsonContextValue;
import com.selsaren.pivot.json.discovery.MeasureGroupDiscovery;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.ContextValueAdapter;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxNamedSet;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;
import com.syvirel.pivot.mdx.meta.impl.MdxCube;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CatalogDiscoveryBuilder {

    /** Catalog name */
    protected String name;
    /** List of descriptions of available {@link MdxCube} */
    protected List<CubeDiscovery> cubes;

	/**
	 * @param id
	 *            Catalog name
	 */
	public CatalogDiscoveryBuilder withName(String id) {
		this.name = id;
		return this;
	}

	/**
	 * Each call replaces the cube list held by this builder; the list is not merged with an
	 * earlier call. If build runs before any call here, the cube list passed on is null.
	 */
	public CatalogDiscoveryBuilder withCatalog(ICatalog catalog) {
		List<CubeDiscovery> cubes = new ArrayList<CubeDiscovery>();
		for (String cube : catalog.getActivePivots()) {
			IMultiVersionActivePivot ap = catalog.getActivePivot(cube);
			MdxCube apCube = new MdxCube(ap);
			IActivePivotVersion apv = apCube.getVersion();
			// A version whose context holds no sub-cube properties gets a null here, and its cube
			// is always included.
			ISubCubeProperties subcube = (ISubCubeProperties) apv.getContext().get(ISubCubeProperties.class);
			// For subCube, we only build the one allowed
			if (subcube != null && !subcube.isAccessGranted()) {
				continue;
			}

			ICubeFormatter cubeFormatter = apCube.getCubeFormatter();

			List<IMdxFixedMember> measures = getMeasures(apCube);
			List<IMdxNamedSet> sets = getSets(apCube);
			List<IMdxDimension> axisDims = getAxisDimensions(apCube);
			List<DefaultMemberDiscovery> defaultMembers = getDefaultMembers(apCube);
			List<IKpiDescription> kpiDescription = getKpiDescriptions(apv);
			List<JsonContextValue> contextValues = getContextValues(apv);

			// Measure groups come from the same measure list the cube is described with, so a
			// group appears only if at least one of its non-calculated measures was retrieved.
			List<MeasureGroupDiscovery> measureGroups = getMeasureGroups(measures, cubeFormatter);

			String cubeName = apv.getId();
			String cubeCaption = cubeFormatter.getCubeCaption();
			CubeDiscovery cubeDiscovery = new CubeDiscoveryBuilder()
					.withName(cubeName)
					.withCaption(cubeCaption)
					.withMeasures(measures)
					.withDimensions(cubeFormatter, axisDims)
					.withKpis(cubeFormatter, kpiDescription)
					.withSets(cubeFormatter, sets)
					.withDefaultMembers(defaultMembers)
					.withContextValues(contextValues)
					.withMeasureGroups(measureGroups)
					.build();
			cubes.add(cubeDiscovery);
		}
		this.cubes = cubes;
		return this;
	}

	/**
	 * Hands the stored fields over as they are; an unset name or cube list reaches
	 * CatalogDiscovery as null.
	 */
	public CatalogDiscovery build() {
		return new CatalogDiscovery(this.name, this.cubes);
	}

    /**
     * Get all KPIs linked to this cube.
     */
	public static List<IKpiDescription> getKpiDescriptions(IActivePivotVersion apv) {
		// The list stays empty when the version has no MDX context or that context reports no
		// KPIs. The KPIs are copied into a new list, so the caller can change the result without
		// touching the context.
		IMdxContext mdxContext = apv.getContext().get(IMdxContext.class);
		List<IKpiDescription> kpiDescriptions = new ArrayList<IKpiDescription>();
		if (mdxContext != null && mdxContext.getKpis() != null) {
			kpiDescriptions.addAll(mdxContext.getKpis());
		}
		return kpiDescriptions;
	}


	/**
	 * Get all the context values linked to the active pivot version.
	 *
	 * @param apv active pivot version
	 * @return a list of context values
	 */
	public static List<JsonContextValue> getContextValues(IActivePivotVersion apv) {

		// The context values are copied into a local map first, and their values into a list, so
		// that encoding works on a snapshot and not on the live context.
		Map<Class<? extends IContextValue>, IContextValue> context = new HashMap<Class<? extends IContextValue>, IContextValue>(
				apv.getContext().getAll().getContextValues());

		ContextValueAdapter serializer = new ContextValueAdapter();
		Map<String, String> repository = new HashMap<String, String>();
		List<IContextValue> contextValues = new ArrayList<IContextValue>(context.values());
		// The adapter writes each value as string key/value pairs into the repository map. Every
		// pair then becomes one JsonContextValue. The output follows HashMap iteration order, so
		// callers must not rely on the order of the list.
		serializer.encode(contextValues, repository);

		List<JsonContextValue> values = new ArrayList<JsonContextValue>(repository.entrySet().size());
		for (Map.Entry<String, String> entry : repository.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			JsonContextValue val = new JsonContextValue(key, value);
			values.add(val);
		}

		return values;
	}

	/**
	 * Returns the measure groups given a list of measures
	 *
	 * @param measures The list of measures to analyse
	 * @return The measure groups
	 */
	public static List<MeasureGroupDiscovery> getMeasureGroups(List<IMdxFixedMember> measures,
			ICubeFormatter cubeFormatter) {
		Set<String> groupNames = new HashSet<>();
		List<MeasureGroupDiscovery> groups = new ArrayList<>();

		// Groups keep the order of their first measure. For example, measures in groups "Risk",
		// "Risk" and "PnL" give two groups, Risk then PnL. The description of each group is built
		// only from the first measure seen in it, for example "<cube name> Cube - Risk
		// MeasureGroup".
		for (IMdxFixedMember measure : measures) {

			if (measure.isCalculated()) {
				continue;
			}

			// Any non-calculated measure must be an IMdxPivotMember whose member is an
			// IMeasureMember; any other kind makes these casts throw ClassCastException.
			IMeasureMember apMM = (IMeasureMember) ((IMdxPivotMember) measure).getActivePivotMember();
			String uname = apMM.getGroup();
			// A measure with no group is skipped. Set.add returns false for a name already seen,
			// and that check is what drops duplicate groups.
			if (uname != null && groupNames.add(uname)) {
				MeasureGroupDiscovery group = new MeasureGroupDiscoveryBuilder().withName(uname)
						.withCaption(cubeFormatter.getMeasureGroupCaption(uname))
						.withDescription(measure.getHierarchy().getCube().getName() + " Cube - " + uname + " MeasureGroup")
						.build();

				groups.add(group);
			}
		}

		return groups;
	}

	/**
	 * Remove all entries with keys starting with a given prefix.
	 *
	 * @param repository <String, String> repository from which entries should be removed.
	 * @param prefix Prefix used to filter the repository.
	 */
	public static void remove(Map<String, String> repository, String prefix) {
		// Entries are removed through the iterator, because removing them from the map during the
		// loop would throw ConcurrentModificationException.
		Iterator<Map.Entry<String, String>> it = repository.entrySet().iterator();
		while (it.hasNext()) {
			String key = it.next().getKey();
			if (key.startsWith(prefix)) {
				it.remove();
			}
		}
	}

    /**
     * Get all the list of dimensions (excluding measures)
     *
     * @param mdxCube
     * @return a list of dimensions
     */
    public static List<IMdxDimension> getAxisDimensions(IMdxCube mdxCube) {
    	List<IMdxDimension> dims = new ArrayList<IMdxDimension>();
    	// The loop starts at index 1 and so never returns the dimension at index 0. For a cube
    	// that reports one dimension or fewer, the list is empty.
    	for (int i = 1; i < mdxCube.getDimensionCount(); ++i) {
    		dims.add(mdxCube.getDimension(i));
    	}

    	return dims;
    }

    /**
     * Get the default members
     *
     * @param mdxCube
     * @return a list of default members discovery
     */
    public static List<DefaultMemberDiscovery> getDefaultMembers(IMdxCube mdxCube) {
    	List<DefaultMemberDiscovery> defaultMembers = new ArrayList<DefaultMemberDiscovery>();
    	// Each hierarchy gives at most one entry, in hierarchy index order. A hierarchy whose
    	// default is its All member gives none.
    	for (int i = 0; i < mdxCube.getHierarchyCount(); ++i) {
    		IMdxHierarchy hier = mdxCube.getHierarchy(i);

    		String dimension = hier.getDimension().getName();
    		String hierarchy = hier.getName();
    		List<String> path;
    		List<String> captionPath;
    		IMdxMember defaultMember = hier.getDefaultMember();
    		if (null != defaultMember) {
    			// The default member is an All member, so it adds nothing beyond the usual default
    			// and is left out.
    			if (Members.isAll(defaultMember)) {
    				continue;
    			}

    			path = Arrays.asList(Members.namePath(defaultMember));
    			captionPath = Members.captionPath(defaultMember);
    		}
    		else {
    			// With no default member object, only a name is known. A hierarchy whose name here
    			// is "AllMember" is skipped, unless it is the measure hierarchy.
    			String name = hier.getDefaultMemberNameWhenEmpty();
    			if ("AllMember".equals(name) && !MdxUtil.isMeasureHierarchy(hier)) {
    				continue;
    			}

    			// The caption path reuses the same one-element list as the name path. For example,
    			// a name of "Sum" gives both path and captionPath as ["Sum"].
    			path = Arrays.asList(name);
    			captionPath = path;
    		}

    		DefaultMemberDiscovery defaultMem = new DefaultMemberDiscoveryBuilder()
    				.withDimension(dimension)
    				.withHierarchy(hierarchy)
    				.withPath(path)
    				.withCaptionPath(captionPath)
    				.build();

    		defaultMembers.add(defaultMem);
    	}

    	return defaultMembers;
    }

    /**
     * Get the list of sets.
     *
     * @param mdxCube
     * @return a list of named sets
     */
    public static List<IMdxNamedSet> getSets(MdxCube mdxCube) {
    	List<IMdxNamedSet> sets = new ArrayList<IMdxNamedSet>();
    	// Sets are looked up one by one through their ids and come out in the order the cube
    	// returns those ids.
    	for (String myNamedSetId : mdxCube.getNamedSetIds()) {
    		sets.add(mdxCube.lookupNamedSet(myNamedSetId));
    	}

    	return sets;
    }

    /**
     * Get the measures.
     *
     * @param mdxCube
     * @return list of measures
     */
    public static List<IMdxFixedMember> getMeasures(MdxCube mdxCube) {
    	return mdxCube.retrieveMeasures(false, true, false);
    }
}
