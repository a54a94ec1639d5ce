package com.syvirel.pivot.mdx.utils.impl;

import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.fwk.Registry;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.impl.BasicSelectExecutor;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.impl.MdxCellIterator;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Executes an MDX select on the cubes of a manager and writes its result, line by line, to a
 * logger: as a grid ({@link #prettyPrint}) or as the list of its positions and cells
 * ({@link #print}).
 */
public class MdxPrinter {

	/**
	 * Receives the lines written.
	 */
	public interface IMdxPrinterLogger {

		/** @param msg a line */
		void log(String msg);
	}

	protected final IMdxPrinterLogger logger;

	/** Text written for an empty cell. */
	protected static final String EMPTY_CELL = "";

	/** Text between two columns of the grid. */
	protected static final String COLUMN_SEPARATOR = "\t";

	/**
	 * @param logger receives the lines
	 */
	public MdxPrinter(IMdxPrinterLogger logger) {
		this.logger = logger;
	}

	protected MdxCellSet execute(String mdx, IActivePivotManager manager) {
		// A new catalog is built from the manager's pivots on every call.
		final ICatalog catalog = Registry.create(ICatalog.class, "catalog", manager.getActivePivots());
		final BasicSelectExecutor executor = new BasicSelectExecutor(catalog, mdx, null);
		try {
			executor.execute();
		} catch (MdxException e) {
			// The checked MdxException is wrapped, so prettyPrint and print declare no exception.
			throw new MdxRuntimeException(e);
		}
		return executor.getResult();
	}

	/**
	 * Executes the select and writes its result as a grid: the positions of the first axis as
	 * columns, those of the second as rows (the other axes are written as pages).
	 *
	 * @param mdx an MDX select
	 * @param manager the manager of the cubes
	 */
	public void prettyPrint(String mdx, IActivePivotManager manager) {
		final MdxCellSet cellSet = execute(mdx, manager);
		final List<Object> values = values(cellSet);
		final List<IMdxCellSetAxis> axes = cellSet.getAxes();
		if (axes.isEmpty()) {
			// With no axes the result is one cell; an empty result writes an empty line.
			logger.log(text(values.isEmpty() ? null : values.get(0)));
			return;
		}
		final IMdxCellSetAxis columns = axes.get(0);
		final IMdxCellSetAxis rows = axes.size() > 1 ? axes.get(1) : null;
		final int nbColumns = columns.getTupleCount();
		// Without a second axis the grid has one row, and the header has no leading blank cell.
		final int nbRows = rows == null ? 1 : rows.getTupleCount();
		final int pageSize = nbColumns * nbRows;
		// Cells run with columns fastest, then rows, then pages. With 3 columns and 2 rows a page
		// holds 6 cells, so 12 values give 2 pages. An axis with no positions gives no pages, and
		// a leftover smaller than a page is not written.
		final int nbPages = pageSize == 0 ? 0 : values.size() / pageSize;
		for (int page = 0; page < nbPages; page++) {
			if (axes.size() > 2) {
				logger.log("Page " + page);
			}
			// The header is rebuilt and written again for every page.
			final StringBuilder header = new StringBuilder();
			if (rows != null) {
				// The leading separator leaves a blank cell above the column of row names.
				header.append(COLUMN_SEPARATOR);
			}
			for (int c = 0; c < nbColumns; c++) {
				if (c > 0) {
					header.append(COLUMN_SEPARATOR);
				}
				header.append(names(columns.getTuple(c)));
			}
			logger.log(header.toString());
			for (int r = 0; r < nbRows; r++) {
				final StringBuilder line = new StringBuilder();
				if (rows != null) {
					line.append(names(rows.getTuple(r))).append(COLUMN_SEPARATOR);
				}
				for (int c = 0; c < nbColumns; c++) {
					if (c > 0) {
						line.append(COLUMN_SEPARATOR);
					}
					// The cell index is page * pageSize + r * nbColumns + c. With 3 columns and 2
					// rows, page 1, row 1, column 2 is 6 + 3 + 2 = 11.
					line.append(text(values.get(page * pageSize + r * nbColumns + c)));
				}
				logger.log(line.toString());
			}
		}
	}

	/**
	 * Executes the select and writes each axis with its positions, then each cell with its
	 * ordinal and value.
	 *
	 * @param mdx an MDX select
	 * @param manager the manager of the cubes
	 */
	public void print(String mdx, IActivePivotManager manager) {
		final MdxCellSet cellSet = execute(mdx, manager);
		for (IMdxCellSetAxis axis : cellSet.getAxes()) {
			logger.log(axis.getName().getName() + " (" + axis.getTupleCount() + " positions)");
			for (int i = 0; i < axis.getTupleCount(); i++) {
				logger.log("  " + i + ": " + axis.getTuple(i));
			}
		}
		if (cellSet.getSlicerAxis() != null) {
			logger.log("SLICER");
			for (int i = 0; i < cellSet.getSlicerAxis().getTupleCount(); i++) {
				logger.log("  " + cellSet.getSlicerAxis().getTuple(i));
			}
		}
		final MdxCellIterator it = new MdxCellIterator(cellSet);
		while (it.hasNextCell()) {
			it.nextCell();
			// Each cell is written with its ordinal, so it can be matched to the axis positions
			// listed above.
			logger.log("Cell " + it.getCellOrdinal() + ": " + text(it.getPropertyValue("VALUE")));
		}
	}

	protected static List<Object> values(MdxCellSet cellSet) {
		// prettyPrint indexes this list directly, so its order must follow the columns-first cell
		// layout.
		final List<Object> values = new ArrayList<>(cellSet.getCellCount());
		final MdxCellIterator it = new MdxCellIterator(cellSet);
		while (it.hasNextCell()) {
			it.nextCell();
			values.add(it.getPropertyValue("VALUE"));
		}
		return values;
	}

	protected static String names(ITuple t) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t.getHierarchyCount(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(t.getMember(i).getName());
		}
		return sb.toString();
	}

	protected String text(Object value) {
		if (value == null) {
			return EMPTY_CELL;
		}
		if (value instanceof Throwable) {
			// An error value is written with its message instead of stopping the whole print.
			return "#ERROR " + ((Throwable) value).getMessage();
		}
		return String.valueOf(value);
	}

}
