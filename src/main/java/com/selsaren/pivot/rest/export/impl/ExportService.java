package com.selsaren.pivot.rest.export.impl;

import com.selsaren.fwk.services.BadArgumentException;
import com.selsaren.pivot.json.query.JsonMdxQuery;
import com.selsaren.pivot.rest.export.IExportService;
import com.selsaren.pivot.rest.query.IExecuteStatement;
import com.selsaren.trove.impl.QIntArrayList;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.context.impl.ContextValueAdapter;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.impl.ADrillthroughExecutor;
import com.syvirel.pivot.mdx.impl.BasicSelectExecutor;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.MdxCube;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.impl.MdxCellIterator;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.statement.IDrillthroughStatement;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.IStatement;
import com.syvirel.pivot.mdx.utils.impl.ServicesUtil;

import gnu.trove.list.TIntList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExportService implements IExportService {

	/** following constants allows to handle the quotes if values are containing strings */
	protected static final String QUOTE = "\"";
	protected static final String DOUBLE_QUOTE = "\\\"\\\"";

	/** The active pivot Manager */
	protected final IActivePivotManager manager;

	/** To decode the context values */
	protected final ContextValueAdapter contextValueAdapter = new ContextValueAdapter();

	/**
	 * Public Constructor
	 *
	 * @param manager The IActivePivotManager containing the pivots calculation.
	 */
	public ExportService(IActivePivotManager manager) {
		this.manager = manager;
	}

	@Override
	public String executeMdxQuery(JsonMdxQuery mdxQuery, char separator) {
		IStatement statement;
		try {
			statement = MdxParsingUtils.parseMDX(mdxQuery.getMdx());
		} catch (MdxException e) {
			throw new BadArgumentException(MessageUtil.formMessage("activepivot-server",
					"EXC_INVALID_MDX", new Object[] { mdxQuery.getMdx() }), e);
		}

		// Only SELECT and DRILLTHROUGH statements can be exported; any other type fails with
		// BadArgumentException.
		switch (statement.getType()) {
		case SELECT:
			ISelectStatement selectStatement = (ISelectStatement) statement;
			final String cube = selectStatement.getFromClause().getCube();
			return executeQuery(mdxQuery.getContext(), cube, createMdxExportExecutor(mdxQuery.getMdx(), selectStatement, separator));

		case DRILLTHROUGH:
			IDrillthroughStatement drillthroughStatement = (IDrillthroughStatement) statement;
			final String drilledCube = drillthroughStatement.getSelect().getFromClause().getCube();
			return executeQuery(mdxQuery.getContext(), drilledCube,
					createDrillthroughExportExecutor(mdxQuery.getMdx(), drillthroughStatement, separator));

		default:
			throw new BadArgumentException(MessageUtil.formMessage("activepivot-server",
					"EXC_UNSUPPORTED_STATEMENT_TYPE",
					new Object[] { statement.getType(),
					mdxQuery.getMdx() }));
		}
	}

	/**
	 * Execute a query on the IMultiVersionActivePivot provided by the IActivePivotManager
	 *
	 * @param queryContext Optional context values to apply during the query
	 * @param cube Not empty name of the cube to query in the active pivot manager
	 * @param executeStatement Task to execute using an ICatalog and an epoch
	 *
	 * @return result of the task
	 */
	public String executeQuery(
			Map<String, String> queryContext,
			String cube,
			IExecuteStatement<String> executeStatement) {

		ICatalog catalog;
		IMultiVersionActivePivot pivot;
		try {
			// The Catalog contains all the pivots, registered by cubeName
			catalog = Registry.create(ICatalog.class,
					new Object[] { "catalog", this.manager.getActivePivots() });
			// Retrieves the pivot to query.
			pivot = this.manager.getActivePivots().get(cube);
			if (pivot == null) {
				throw new BadArgumentException("The cube " + cube + " has not been defined");
			}

			IContextSnapshot oldContext;
			// A supplied context is applied on top of the pivot context and the previous values
			// are kept; with no context, only a snapshot is taken so the finally block can restore
			// the same state.
			if (queryContext != null) {
				oldContext = ServicesUtil.applyContextValues(
						pivot.getContext(),
						this.contextValueAdapter.decode(queryContext),
						true);
			} else {
				oldContext = ContextUtils.snapshotUserContext(pivot.getContext());
			}
			try {
				// Process the MDX query on the latest version.
        IActivePivotVersion latest = pivot.getHead();

				// The query always runs on the head version's epoch.
				return executeStatement.execute(catalog, latest.getEpochId());

			} finally {
				// Replace the initial context values afterQuery execution.
				ServicesUtil.replaceContextValues(pivot.getContext(), oldContext);
			}
		} catch (ContextValueTranslationException | MdxException e) {
			// Context translation and MDX failures both become BadArgumentException.
			throw new BadArgumentException(e);
		}
	}

	/**
	 * Create a IExecuteStatement performing the export of the given select statement
	 *
	 * @param mdx The actual MDX of the the select statement
	 * @param selectStatement to export
	 * @param separator the separator to use in the exportation
	 * @return a IExecuteStatement performing the export of the given select statement
	 */
	protected IExecuteStatement<String> createMdxExportExecutor(String mdx, ISelectStatement selectStatement, char separator) {
		return new CSVExportSelectExecutor(mdx, selectStatement, separator);
	}

	/**
	 * Create a IExecuteStatement performing the export of the given drillthrough statement
	 *
	 * @param mdx The actual MDX of the the select statement
	 * @param drillthroughStatement to export
	 * @param separator the separator to use in the exportation
	 * @return a IExecuteStatement performing the export of the given drillthrough statement
	 */
	protected IExecuteStatement<String> createDrillthroughExportExecutor(
			String mdx,
			IDrillthroughStatement drillthroughStatement,
			char separator) {
		return new CSVExportDrillthroughExecutor(mdx, drillthroughStatement, separator);
	}

	/**
	 * Check whether an entry contains restricted characters.
	 *
	 * If so, modify following the CSV convention to make it readable.
	 *
	 * @param entry The raw value contained in an entry.
	 * @param separator The value separator that shall not be in the entry.
	 * @return the transformed value.
	 */
	protected static String checkEntry(Object entry, String separator) {
		return checkEntry(entry == null ? "" : entry.toString(), separator);
	}

	/**
	 * Check whether an entry contains restricted characters.
	 *
	 * If so, modify following the CSV convention to make it readable.
	 *
	 * @param entry The raw value contained in an entry.
	 * @param separator The value separator that shall not be in the entry.
	 * @return the transformed value.
	 */
	protected static String checkEntry(String entry, String separator) {
		boolean containsQuote = entry.contains(QUOTE);
		if (containsQuote) {
			// replaceAll takes a regex and a replacement string; DOUBLE_QUOTE escapes each quote
			// for the replacement, so each " becomes "".
			entry = entry.replaceAll(QUOTE, DOUBLE_QUOTE);
		}
		// Entries with a quote or the separator are wrapped in quotes; "a,b" with separator ","
		// becomes "\"a,b\"".
		if (containsQuote || entry.contains(separator)) {
			entry = QUOTE + entry + QUOTE;
		}
		return entry;
	}

	/**
	 * Task to execute to produce a CSV MDX export
	 */
	public static class CSVExportSelectExecutor implements IExecuteStatement<String> {

		/** MDX */
		protected final String mdx;

		/** Statement to execute */
		protected final ISelectStatement selectStatement;

		/** Separator to use */
		protected final char separator;

		/** Constructor */
		protected CSVExportSelectExecutor(String mdx, ISelectStatement selectStatement, char separator) {
			this.mdx = mdx;
			this.selectStatement = selectStatement;
			this.separator = separator;
		}

		/**
		 * This implementation transforms the resulting cell set into a CSV string
		 */
		@Override
		public String execute(ICatalog catalog, long epoch) throws MdxException {

			BasicSelectExecutor executor = new BasicSelectExecutor(catalog, this.mdx, null, this.selectStatement);

			executor.execute();

			MdxCube mdxCube = new MdxCube(executor.parseAndGetPivot());
			MdxCellSet cellSet = executor.getResult();

			return convertToFormatCSV(mdxCube, cellSet);
		}

		/**
		 * Convert a cellSet into a CSV string
		 *
		 * @param mdxCube the cube the cell set was computed on
		 * @param cellSet to convert
		 * @return a CSV string corresponding to the given cell set
		 */
		protected String convertToFormatCSV(IMdxCube mdxCube, MdxCellSet cellSet) {
			StringBuilder csv = new StringBuilder();

			String sep = Character.toString(this.separator);

			// number of cells, the size of each axis, the tuple size of each axis
			int axisIndex = 0;
			// cellCount is the product of all axis sizes, kept as long; for axes of sizes 3 and 4
			// it is 12.
			long cellCount = 1L;
			int[] axisSizes = new int[cellSet.getAxes().size()];
			int[] tupleSizes = new int[axisSizes.length];
			int[] hierarchyDepth = new int[mdxCube.getHierarchyCount()];
			TIntList list = new QIntArrayList(mdxCube.getHierarchyCount());
			List<List<ITuple>> axes = new ArrayList<>(cellSet.getAxes().size());

			// We collect the depth of each hierarchy on every axis and between the axes and have an index from 0 to cellCount
			for (IMdxCellSetAxis axis : cellSet.getAxes()) {
				int axisSize = axis.getTupleCount();

				axisSizes[axisIndex] = axisSize;
				// An empty axis makes cellCount 0.
				cellCount *= axisSize;

        		List<ITuple> temp = new ArrayList<>(axisSize);

				IMdxCellSetAxis.IMdxCellSetAxisIterator it = axis.iterator();

        		int tupleSize = axis.getDimensionality().getHierarchyCount();
        		tupleSizes[axisIndex] = tupleSize;

        		int[] ordinals = new int[tupleSize];

        		for (int i = 0; i < tupleSize; i++) {
        			ordinals[i] = axis.getDimensionality().getHierarchy(i).getOrdinal();
        		}

        		// we store the ordinals of the hierarchies
        		list.addAll(ordinals);

				while (it.hasNext()) {
					ITuple tuple = it.next();

					temp.add(tuple);

					for (int i = 0; i < tupleSize; i++) {
						int ordinal = ordinals[i];
						int depth = tuple.getMember(i).getDepth();

						// Each hierarchy gets as many columns as its deepest member on any axis,
						// so every row has the same column count.
						if (hierarchyDepth[ordinal] < depth) {
							hierarchyDepth[ordinal] = depth;
						}
					}
				}

				axes.add(temp);
				axisIndex++;
			}

			for (int i = 0; i < list.size(); i++) {
  				int ordinal = list.get(i);
  				IMdxHierarchy hierarchy = mdxCube.getHierarchy(ordinal);

  				for (int j = 0; j < hierarchyDepth[ordinal]; j++) {
					// The ALL level has no column; the headers skip it just as append skips ALL
					// members.
					if (hierarchy.getLevel(j).getLevelInfo().getLevelType() != ILevelInfo.LevelType.ALL) {
        				csv.append(checkEntry(MdxUtil.levelUniqueName(hierarchy.getLevel(j)), sep)).append(this.separator);
  					}
				}
			}

			String valueProperty = MdxCellProperty.VALUE.name();
			// The header line ends with the VALUE property name as the last column.
			csv.append(checkEntry(valueProperty, sep)).append(System.lineSeparator());

			MdxCellIterator cellIt = new MdxCellIterator(cellSet);

			while (cellIt.hasNextCell()) {
				cellIt.nextCell();
				// Empty cells produce no row.
				if (cellIt.getCellIsNull()) {
					continue;
				}

				// Cell ordinals put axis 0 fastest; with axis sizes {3, 4}, ordinal 7 gives
				// coordinates {1, 2}.
				int[] coordinates = getCoordinates(axisSizes, cellCount, cellIt.getCellOrdinal());

				for (int i = 0; i < coordinates.length; i++) {
					append(csv, sep, hierarchyDepth, axes.get(i).get(coordinates[i]), tupleSizes[i]);
				}

				csv
				.append(checkEntry(cellIt.getPropertyValue(valueProperty), sep))
				.append(System.lineSeparator());
			}

			return csv.toString();
		}

		/**
		 * Gets the coordinates from an ordinal and the size of the axes
		 *
		 * @param axisSizes the size of each axis
		 * @param cellCount the total number of cells
		 * @param ordinal the ordinal of a cell
		 * @return An array containing the position of the cell on each axis
		 */
		protected static int[] getCoordinates(int[] axisSizes, long cellCount, int ordinal) {
			int[] result = new int[axisSizes.length];

			long denominator = cellCount;
			long remainder = ordinal;

			for (int i = 0; i < result.length; i++) {
				// Dividing from the last axis down leaves the last axis slowest: for 12 cells and
				// sizes {3, 4}, the divisors are 3 and then 1.
				denominator /= axisSizes[result.length - 1 - i];
				// The int cast holds because each quotient is below that axis size.
				result[result.length - 1 - i] = (int) (remainder / denominator);
				remainder %= denominator;
			}

			return result;
		}

		/**
		 * Converts an ITuple into a list of values and append it to the given StringBuilder
		 *
		 * @param csv StringBuilder to append
		 * @param separator the separator to use
		 * @param hierarchyDepth An array with the i'th element being the depth of the i'th hierarchy
		 * @param position the ITuple to append to the StringBuilder
		 * @param tupleSize the number of members in the tuple
		 */
		protected static void append(StringBuilder csv, String separator, int[] hierarchyDepth, ITuple position, int tupleSize) {
			// we add the values hierarchy after hierarchy
			for (int i = 0; i < tupleSize; i++) {
				IMdxMember member = position.getMember(i);
				// names of the member and its ancestors, indexed by depth, without the ALL level
				String[] names = new String[member.getDepth()];

				// Walking up the parent chain fills names by depth, so columns run from the top
				// level down to the member.
				for (IMdxMember parent = member; parent != null; parent = parent.getParent()) {
					if (parent.getLevel().getLevelInfo().getLevelType() != ILevelInfo.LevelType.ALL) {
						names[parent.getDepth() - 1] = parent.getName();
					}
				}

				for (int j = 0; j < names.length; j++) {
					if (names[j] != null) {
						csv.append(checkEntry(names[j], separator)).append(separator);
					}
				}

				// Shallower members are padded with empty columns up to the hierarchy's maximum
				// depth, keeping later columns aligned.
				int n = hierarchyDepth[member.getHierarchy().getOrdinal()] - member.getDepth();
				for (int j = 0; j < n; j++) {
					csv.append(separator);
				}
			}
		}
	}

	/**
	 * Task to execute to produce a CSV MDX Drillthrough export
	 */
	public static class CSVExportDrillthroughExecutor implements IExecuteStatement<String> {

		/** MDX */
		protected final String mdx;

		/** Statement to execute */
		protected final IDrillthroughStatement drillthroughStatement;

		/** Separator to use */
		protected final char separator;
		/**
		 * Constructor
		 *
		 * @param mdx the MDX of the drillthrough statement
		 * @param drillthroughStatement the statement to execute
		 * @param separator the separator to use
         */
		protected CSVExportDrillthroughExecutor(String mdx, IDrillthroughStatement drillthroughStatement, char separator) {
			this.mdx = mdx;
			this.drillthroughStatement = drillthroughStatement;
			this.separator = separator;
		}

		/**
		 * This implementation transforms the drillthrough headers and rows into a CSV string
		 */
		@Override
		public String execute(ICatalog catalog, long epoch) throws MdxException {

			ADrillthroughExecutor<String> executor = new ADrillthroughExecutor<String>(
					catalog, this.drillthroughStatement, this.mdx, null) {

				@Override
				protected String createResult(List<IDrillthroughHeader> headers, List<IDrillthroughRow> rows) {
					StringBuilder csv = new StringBuilder();
					String sep = Character.toString(CSVExportDrillthroughExecutor.this.separator);

					// Columns are defined by the headers
					// Starting columns
					boolean first = true;
					for (IDrillthroughHeader head : headers) {
						if (!first) {
							csv.append(CSVExportDrillthroughExecutor.this.separator);
						} else {
							first = false;
						}
						csv.append(checkEntry(head.getName(), sep));
					}
					csv.append(System.lineSeparator());

					// Values: for each row add line
					int rowSize = headers.size();
					// With a comma separator, the commas inside an array list would split the
					// field, so the whole bracketed list is quoted.
					boolean isComma = CSVExportDrillthroughExecutor.this.separator == ',';
					for (IDrillthroughRow row : rows) {
						for (int i = 0; i < rowSize; i++) {
							if (i > 0) {
								csv.append(CSVExportDrillthroughExecutor.this.separator);
							}
							// Each row is read for exactly as many columns as there are headers.
							Object content = row.getContent()[i];
							if (content instanceof Object[]) {
								Object[] array = (Object[]) content;

								// array values are written as a bracketed, comma separated list
								if (isComma) {
									csv.append('\"');
								}
								csv.append('[');
								for (int j = 0; j < array.length; j++) {
									if (j > 0) {
										csv.append(',');
									}
									// Array items are escaped against the separator, but items are
									// always joined by commas, whatever the separator.
									csv.append(checkEntry(array[j], sep));
								}
								csv.append(']');
								if (isComma) {
									csv.append('\"');
								}
							} else {
								csv.append(checkEntry(content, sep));
							}
						}

						csv.append(System.lineSeparator());
					}

					return csv.toString();
				}
			};

			executor.execute();

			return executor.getResult();
		}
	}
}
