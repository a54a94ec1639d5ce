package com.syvirel.pivot.mdx.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.query.impl.GetAggregatesQuery;
import com.syvirel.pivot.mdx.IExecutor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxTooManyCellsException;
import com.syvirel.pivot.mdx.UnknownMdxCubeException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.MdxEvaluator;
import com.syvirel.pivot.mdx.eval.set.IIndexedSet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.MdxCube;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.impl.BasicMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.impl.AxisName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Executes a select statement on a cube of a catalog: resolves it, evaluates its axes and slicer
 * into sets of tuples, reads the cells from the cube through the cube's own GetAggregates query
 * and builds the {@link MdxCellSet}. Subclasses turn the cell set into their result.
 *
 * @param <R> the type of the result
 */
public abstract class ASelectStatementExecutor<R> implements IExecutor<R> {

	/** The cubes the statement may read. */
	protected final ICatalog catalog;

	/** The statement, null until parsed. */
	protected ISelectStatement statement;

	/** The MDX text. */
	protected final String mdx;

	/** Properties of the query (may be null). */
	protected final Properties properties;

	/** The resolver of the last execution. */
	protected SelectStatementResolver selectResolver;

	/** The cell set of the last execution. */
	protected MdxCellSet cellset;

	/** The cells of the last execution. */
	protected CellPlanResult cellPlan;

	/**
	 * @param catalog the cubes the statement may read
	 * @param statement the parsed statement (null to parse the MDX text)
	 * @param mdx the MDX text
	 * @param properties properties of the query (may be null)
	 */
	public ASelectStatementExecutor(ICatalog catalog, ISelectStatement statement, String mdx, Properties properties) {
		this.catalog = catalog;
		this.statement = statement;
		this.mdx = mdx;
		this.properties = properties;
	}

	/**
	 * @return the cube the statement reads
	 * @throws UnknownMdxCubeException if the catalog has no such cube
	 */
	protected IMultiVersionActivePivot getPivot() throws MdxException {
		// Needs a parsed statement. The cube is found by the name in the FROM clause.
		return MdxUtil.getPivot(catalog, statement.getFromClause().getCube());
	}

	@Override
	public void execute() throws MdxException {
		// Reads the head version of the cube.
		executeOn(getPivot().getHead());
	}

	/**
	 * Executes the statement on a version of its cube.
	 *
	 * @param version the version
	 * @throws MdxException if the statement names something the cube lacks, the result is too
	 *         large, or the cube refuses the query
	 */
	public void executeOn(IActivePivotVersion version) throws MdxException {
		final MdxCube cube = new MdxCube(version);
		// The resolver binds the statement's names to this version's metadata, and the evaluation
		// below depends on it.
		selectResolver = new SelectStatementResolver(cube, properties);
		selectResolver.resolve(statement);

		final IMdxContext ctx = cube.getMdxContext();
		// With no MDX context, invalid members are ignored and both limits are -1, which disables
		// them.
		final boolean ignoreInvalid = ctx == null || MdxContextUtil.getIgnoreInvalidMembers(ctx);
		final int positionLimit = ctx == null ? -1 : MdxContextUtil.getAxisPositionLimit(ctx);
		final int resultLimit = ctx == null ? -1 : MdxContextUtil.getResultLimit(ctx);

		// Cells are read from the same version the metadata came from.
		final MdxEvaluator evaluator = new MdxEvaluator(cube, (locations, measures) -> retrieveCells(version, locations, measures),
				ignoreInvalid);

		// Axes
		final List<IIndexedSet> sets = new ArrayList<>(statement.getAxes().size());
		for (IAxisSpecification axis : statement.getAxes()) {
			final IIndexedSet set = evaluator.evaluateSet(axis.getExpression());
			// A negative limit skips the check. A limit of 0 refuses any axis with positions.
			if (positionLimit >= 0 && set.size() > positionLimit) {
				throw new MdxTooManyCellsException("The axis " + axis.getName() + " has " + set.size()
						+ " positions, more than the limit of " + positionLimit);
			}
			sets.add(set);
		}

		// Slicer
		IIndexedSet slicerSet = null;
		List<ITuple> slicerTuples = new ArrayList<>();
		if (statement.getSlicerAxis() != null) {
			slicerSet = evaluator.evaluateSet(statement.getSlicerAxis().getExpression());
			slicerTuples = MdxEvaluator.tuples(slicerSet);
		}
		checkHierarchies(sets, slicerSet);
		// No WHERE clause gives the plan an empty slicer list. A WHERE clause that evaluates to no
		// tuples gives null instead (see emptySlicer).
		final List<ITuple> planSlicer = slicerSet == null ? new ArrayList<ITuple>() : slicerTuples;
		final boolean emptySlicer = slicerSet != null && slicerSet.size() == 0;

		final IMdxCellProperty[] cellProperties = cellProperties(statement.getCellProperties());

		List<IMdxCellSetAxis> axes = toAxes(sets);
		// Checked before the plan is built and prefetched, so an oversized cross product is
		// refused before any cell is read.
		checkCellCount(axes, resultLimit);
		CellPlanResult plan = new CellPlanResult(evaluator, axes, emptySlicer ? null : planSlicer, cellProperties, version.getEpoch());
		plan.prefetch();

		// NON EMPTY
		boolean[] nonEmpty = new boolean[sets.size()];
		boolean any = false;
		for (int i = 0; i < nonEmpty.length; i++) {
			nonEmpty[i] = statement.getAxes().get(i).isNonEmpty();
			any |= nonEmpty[i];
		}
		if (any) {
			// Every axis gets a row because markNonEmpty marks positions on all axes, even those
			// without NON EMPTY.
			final boolean[][] keep = new boolean[sets.size()][];
			for (int i = 0; i < keep.length; i++) {
				keep[i] = new boolean[sets.get(i).size()];
			}
			// Walks the full cross product of the unfiltered axes. For example, axes of 10 and 20
			// positions give 200 value reads.
			markNonEmpty(plan, axes, 0, new int[axes.size()], keep);
			for (int i = 0; i < sets.size(); i++) {
				if (nonEmpty[i]) {
					final List<ITuple> kept = new ArrayList<>();
					for (int t = 0; t < keep[i].length; t++) {
						if (keep[i][t]) {
							kept.add(sets.get(i).get(t));
						}
					}
					// Kept tuples stay in their original axis order.
					sets.set(i, Sets.createSet(sets.get(i), kept));
				}
			}
			// Axes and plan are rebuilt from the filtered sets. The cell count is not checked
			// again because filtering only shrinks it.
			axes = toAxes(sets);
			plan = new CellPlanResult(evaluator, axes, emptySlicer ? null : planSlicer, cellProperties, version.getEpoch());
		}

		cellPlan = plan;
		final IMdxCellSetAxis slicerAxis = slicerSet == null ? null : new BasicMdxCellSetAxis(AxisName.SLICER_NAME, slicerSet);
		final List<IMdxMember> defaultMembers = Arrays.asList(evaluator.defaultMembers());
		final ISubCubeProperties subCube = version.getContext() == null ? null : version.getContext().get(ISubCubeProperties.class);
		// checkCellCount bounded the product of the axis sizes by Integer.MAX_VALUE.
		cellset = new MdxCellSet(cube.getName(), (int) plan.getCellCount(), statement, axes, slicerAxis, defaultMembers,
				plan.createCursor(), cellProperties, subCube);
	}

	/**
	 * Checks that no hierarchy is on two axes, or on an axis and the slicer.
	 */
	protected void checkHierarchies(List<IIndexedSet> sets, IIndexedSet slicerSet) throws MdxException {
		// Keyed by hierarchy ordinal, mapping to the first axis that holds it.
		final Map<Integer, String> used = new HashMap<>();
		final List<IIndexedSet> all = new ArrayList<>(sets);
		if (slicerSet != null) {
			all.add(slicerSet);
		}
		for (int i = 0; i < all.size(); i++) {
			// The slicer comes last in the list, at index sets.size().
			final String axis = i < sets.size() ? AxisName.of(i).getName() : AxisName.SLICER_NAME.getName();
			for (int h = 0; h < all.get(i).getHierarchyCount(); h++) {
				final IMdxHierarchy hierarchy = all.get(i).getHierarchy(h);
				final String before = used.put(hierarchy.getOrdinal(), axis);
				// A hierarchy may repeat within one axis. Only two different axes clash.
				if (before != null && !before.equals(axis)) {
					throw new MdxException("The hierarchy " + hierarchy.getUniqueName() + " is on both " + before + " and " + axis);
				}
			}
		}
	}

	protected static List<IMdxCellSetAxis> toAxes(List<IIndexedSet> sets) {
		final List<IMdxCellSetAxis> axes = new ArrayList<>(sets.size());
		for (int i = 0; i < sets.size(); i++) {
			axes.add(new BasicMdxCellSetAxis(AxisName.of(i), sets.get(i)));
		}
		return axes;
	}

	protected static void checkCellCount(List<IMdxCellSetAxis> axes, int resultLimit) throws MdxException {
		// With no axes the result has one cell. For example, axes of 1000 and 5000 tuples give
		// 5,000,000 cells, refused when the limit is 1,000,000.
		long count = 1;
		for (IMdxCellSetAxis a : axes) {
			count *= a.getTupleCount();
		}
		// A negative resultLimit leaves Integer.MAX_VALUE as the only cap.
		if (count > Integer.MAX_VALUE || (resultLimit >= 0 && count > resultLimit)) {
			throw new MdxTooManyCellsException("The result has " + count + " cells, more than the limit of "
					+ (resultLimit >= 0 ? resultLimit : Integer.MAX_VALUE));
		}
	}

	/** Marks the positions of each axis that have at least one cell with a value. */
	protected static void markNonEmpty(CellPlanResult plan, List<IMdxCellSetAxis> axes, int axis, int[] index,
			boolean[][] keep) throws MdxException {
		// The recursion depth is the number of axes. index is shared and overwritten as the walk
		// advances.
		if (axis == axes.size()) {
			final ITuple[] tuples = new ITuple[axes.size()];
			for (int i = 0; i < tuples.length; i++) {
				tuples[i] = axes.get(i).getTuple(index[i]);
			}
			// A null value counts as empty. Any other value keeps the position of this cell on
			// every axis.
			if (plan.value(tuples) != null) {
				for (int i = 0; i < index.length; i++) {
					keep[i][index[i]] = true;
				}
			}
			return;
		}
		for (int t = 0; t < axes.get(axis).getTupleCount(); t++) {
			index[axis] = t;
			markNonEmpty(plan, axes, axis + 1, index, keep);
		}
	}

	/**
	 * @param names names of the cell properties the statement asks for, null for the default
	 *        ones
	 * @return the cell properties
	 */
	protected static IMdxCellProperty[] cellProperties(List<String> names) {
		if (names == null) {
			// Cloned so that changes to the returned array never touch the shared defaults.
			return MdxCellProperty.DEFAULT_PROPERTIES.clone();
		}
		final IMdxCellProperty[] result = new IMdxCellProperty[names.size()];
		for (int i = 0; i < result.length; i++) {
			final MdxCellProperty p = MdxCellProperty.lookup(names.get(i));
			// An unknown name is kept upper-cased, as a property that only has a name.
			final String name = names.get(i).toUpperCase();
			result[i] = p != null ? p : new IMdxCellProperty() {
				@Override
				public String getName() {
					return name;
				}

				@Override
				public String toString() {
					return name;
				}
			};
		}
		return result;
	}

	/**
	 * Reads cells from a version of the cube, through the cube's own GetAggregates query.
	 *
	 * @param version the version
	 * @param locations point locations
	 * @param measures measure names
	 * @return the cells
	 * @throws MdxException if the cube refuses or fails the query
	 */
	protected ICellSet retrieveCells(IActivePivotVersion version, Collection<ILocation> locations, Collection<String> measures)
			throws MdxException {
		try {
			return version.execute(new GetAggregatesQuery(locations, measures));
		} catch (Exception e) {
			// Any exception, runtime ones included, is wrapped with its cause kept.
			throw new MdxException("The cube " + version.getId() + " did not give the cells of the query: " + e.getMessage(), e);
		}
	}

	/** @return the cells of the last execution */
	public CellPlanResult getCellPlan() {
		return cellPlan;
	}

	/** @return the resolved statement */
	public ISelectStatement getStatement() {
		return statement;
	}

	/** @return the MDX text */
	public String getMdx() {
		return mdx;
	}

	@Override
	public abstract R getResult();

}
