package com.syvirel.pivot.mdx.plan.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.pivot.mdx.ICellCursor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.MdxEvaluator;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.statement.IExpression;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * The cells of an evaluated select: the axes, the slicer tuples and the evaluator that gives the
 * value and the properties of each cell.
 */
public class CellPlanResult {

	/**
	 * A cursor on the cells: the caller sets the tuple of each axis, then reads the cell.
	 */
	public interface ICellPlanResultTupleCursor extends ICellCursor {

		/**
		 * @param axisIndex index of an axis
		 * @param tuple the tuple of that axis for the cell to read
		 */
		void setTuple(int axisIndex, ITuple tuple);

		/**
		 * @param expression a resolved expression
		 * @return its value with the current cell as context
		 */
		Object getValue(IExpression expression);

		/** @return the epoch of the version the cells are read on */
		IEpoch getEpoch();

		/** @return a new cursor on the same cells */
		ICellPlanResultTupleCursor createCursor();
	}

	/**
	 * An iteration over some cells of a result.
	 */
	public interface ICellPlanResultIterator extends ICellCursor {

		/** Starts the iteration. */
		void startIteration();

		/** @return true if a cell follows */
		boolean hasNext();

		/** Moves to the next cell. */
		void next();

		/** Ends the iteration. */
		void stopIteration();

		/** @return the cell properties of the result */
		IMdxCellProperty[] getCellProperties();
	}

	protected final MdxEvaluator evaluator;

	protected final List<IMdxCellSetAxis> axes;

	/**
	 * Tuples of the slicer; a cell of several slicer tuples adds up their values; null for a
	 * slicer that holds no tuple (every cell is then empty).
	 */
	protected final List<ITuple> slicerTuples;

	protected final IMdxCellProperty[] cellProperties;

	protected final IEpoch epoch;

	/**
	 * @param evaluator the evaluator, on the cube the cells are read from
	 * @param axes the axes
	 * @param slicerTuples the tuples of the slicer (empty for no slicer, null for an empty slicer)
	 * @param cellProperties the cell properties asked for
	 * @param epoch the epoch of the version of the cube
	 */
	public CellPlanResult(MdxEvaluator evaluator, List<IMdxCellSetAxis> axes, List<ITuple> slicerTuples,
			IMdxCellProperty[] cellProperties, IEpoch epoch) {
		this.evaluator = evaluator;
		this.axes = axes;
		this.slicerTuples = slicerTuples;
		this.cellProperties = cellProperties;
		this.epoch = epoch;
	}

	/** @return the number of cells: the product of the axis sizes */
	public long getCellCount() {
		// Starts at 1, so a result with no axes has a single cell. For example, axes of 1000, 1000
		// and 100 tuples give 100 000 000 cells, hence the long.
		long n = 1;
		for (IMdxCellSetAxis a : axes) {
			n *= a.getTupleCount();
		}
		return n;
	}

	/** @return a cursor on the cells */
	public ICellPlanResultTupleCursor createCursor() {
		return new Cursor();
	}

	/**
	 * @param axisTuples a tuple for each axis
	 * @return the coordinates of that cell: the default members, then the slicer tuple, then the
	 *         axis tuples
	 */
	public List<IMdxMember[]> coordinates(ITuple[] axisTuples) {
		// A null slicer list means an empty slicer. There are no coordinates, so value() sums
		// nothing and returns null, and the other properties return null.
		if (slicerTuples == null) {
			return new ArrayList<>();
		}
		// At least 1: an empty slicer list (no slicer) still yields one coordinate.
		final List<IMdxMember[]> result = new ArrayList<>(Math.max(1, slicerTuples.size()));
		IMdxMember[] base = evaluator.defaultMembers();
		// No slicer: the defaults overridden by the axis tuples only.
		if (slicerTuples.isEmpty()) {
			result.add(withAxes(base, axisTuples));
		} else {
			for (ITuple s : slicerTuples) {
				// Overrides are applied in sequence: the defaults, then this slicer tuple, then
				// each axis tuple in axis order.
				result.add(withAxes(MdxEvaluator.override(base, s), axisTuples));
			}
		}
		return result;
	}

	protected static IMdxMember[] withAxes(IMdxMember[] base, ITuple[] axisTuples) {
		IMdxMember[] c = base;
		for (ITuple t : axisTuples) {
			// Slots a cursor has not set yet are null and leave the members unchanged.
			if (t != null) {
				c = MdxEvaluator.override(c, t);
			}
		}
		return c;
	}

	/**
	 * @param axisTuples a tuple for each axis
	 * @return the value of that cell, the sum over the slicer tuples when there are several
	 * @throws MdxException if the cube refuses the query
	 */
	public Object value(ITuple[] axisTuples) throws MdxException {
		final List<IMdxMember[]> coords = coordinates(axisTuples);
		// With one coordinate, the raw value is returned whatever its type, an error object
		// included.
		if (coords.size() == 1) {
			return evaluator.cellValue(coords.get(0));
		}
		// Only Numbers are summed, as doubles, and other values are skipped. The first Throwable
		// is returned as is. With no Number, or no coordinates, the result is null. For example,
		// 2, "n/a" and 3.5 give 5.5.
		Double sum = null;
		for (IMdxMember[] c : coords) {
			final Object v = evaluator.cellValue(c);
			if (v instanceof Throwable) {
				return v;
			}
			if (v instanceof Number) {
				sum = (sum == null ? 0 : sum) + ((Number) v).doubleValue();
			}
		}
		return sum;
	}

	/**
	 * Reads from the cube, in one query, every cell of the result that needs no calculation.
	 *
	 * @throws MdxException if the cube refuses the query
	 */
	public void prefetch() throws MdxException {
		final Collection<IMdxMember[]> all = new ArrayList<>();
		// One slot per axis, filled level by level in collect.
		final ITuple[] current = new ITuple[axes.size()];
		collect(0, current, all);
		evaluator.prefetch(all);
	}

	protected void collect(int axis, ITuple[] current, Collection<IMdxMember[]> out) {
		// All axes are fixed: this adds one coordinate per slicer tuple. For axes of 2 and 3
		// tuples, 6 cells are visited; with no axes, one.
		if (axis == axes.size()) {
			out.addAll(coordinates(current));
			return;
		}
		final IMdxCellSetAxis a = axes.get(axis);
		for (int i = 0; i < a.getTupleCount(); i++) {
			current[axis] = a.getTuple(i);
			collect(axis + 1, current, out);
		}
	}

	/**
	 * @param axisTuples a tuple for each axis
	 * @param property a cell property
	 * @return its value for that cell
	 */
	public Object propertyValue(ITuple[] axisTuples, String property) {
		try {
			// Names are compared case-insensitively, as in MdxCellProperty.lookup. VALUE,
			// CELL_ORDINAL and FORMATTED_VALUE are computed here; the rest come from cube
			// expressions.
			if (MdxCellProperty.VALUE.name().equalsIgnoreCase(property)) {
				return value(axisTuples);
			}
			if (MdxCellProperty.CELL_ORDINAL.name().equalsIgnoreCase(property)) {
				return ordinal(axisTuples);
			}
			if (MdxCellProperty.FORMATTED_VALUE.name().equalsIgnoreCase(property)) {
				return formattedValue(axisTuples, value(axisTuples));
			}
			final List<IMdxMember[]> all = coordinates(axisTuples);
			if (all.isEmpty()) {
				return null;
			}
			// Other properties use the first slicer coordinate only; they are not summed.
			final IMdxMember[] coords = all.get(0);
			final IExpression e = cellPropertyExpression(coords, property);
			return e == null ? null : evaluate(coords, e);
		} catch (MdxException e) {
			// A failure is returned as the property value, not thrown.
			return e;
		}
	}

	/** The expression of a cell property: from the calculated members first, then the measure. */
	protected IExpression cellPropertyExpression(IMdxMember[] coords, String property) {
		// From the last coordinate back, so a later formula member is asked first; the first
		// non-null expression wins.
		for (int i = coords.length - 1; i >= 0; i--) {
			if (coords[i] instanceof com.syvirel.pivot.mdx.meta.IMdxFormulaMember) {
				final IExpression e = evaluator.getCube().getCellProperty(coords[i], property, false);
				if (e != null) {
					return e;
				}
			}
		}
		// Falls back to the first coordinate; an empty array gives null.
		return coords.length == 0 ? null : evaluator.getCube().getCellProperty(coords[0], property, false);
	}

	protected Object evaluate(IMdxMember[] coords, IExpression e) throws MdxException {
		// The caller's context is restored in finally, even when evaluation throws.
		final IMdxMember[] saved = evaluator.getContext();
		try {
			evaluator.setContext(coords);
			return evaluator.evaluateScalar(e);
		} finally {
			evaluator.setContext(saved);
		}
	}

	protected int ordinal(ITuple[] axisTuples) {
		// The first axis varies fastest: i0 + n0*i1 + n0*n1*i2 and so on. For example, axes of 3
		// and 4 tuples at positions 2 and 1 give 2 + 3*1 = 5. MdxRegistration.position inverts
		// this.
		int ordinal = 0;
		int factor = 1;
		for (int i = 0; i < axes.size(); i++) {
			ordinal += factor * axes.get(i).indexOf(axisTuples[i]);
			factor *= axes.get(i).getTupleCount();
		}
		return ordinal;
	}

	/**
	 * The value formatted by the formatter the cube gives the measure, or by its FORMAT_STRING.
	 */
	protected Object formattedValue(ITuple[] axisTuples, Object value) throws MdxException {
		if (value == null) {
			return null;
		}
		// An error value is shown as its message.
		if (value instanceof Throwable) {
			return ((Throwable) value).getMessage();
		}
		// The value came from these coordinates, so a non-null value means the list is not empty.
		final IMdxMember[] coords = coordinates(axisTuples).get(0);
		final ICubeFormatter cubeFormatter = evaluator.getCube().getCubeFormatter();
		// The cube formatter of the first coordinate takes precedence over FORMAT_STRING.
		if (cubeFormatter != null && coords.length > 0) {
			final IFormatter f = cubeFormatter.getFormatter(Members.uniqueName(coords[0]));
			if (f != null) {
				return f.format(value);
			}
		}
		final IExpression formatString = cellPropertyExpression(coords, MdxCellProperty.FORMAT_STRING.name());
		if (formatString != null) {
			final Object format = evaluate(coords, formatString);
			if (format != null) {
				// Uses the cube formatter's locale, else the JVM default.
				final Locale locale = cubeFormatter != null && cubeFormatter.getLocale() != null ? cubeFormatter.getLocale()
						: Locale.getDefault();
				final String fs = String.valueOf(format);
				try {
					// A '[' after the first character marks PLUGIN[pattern]; at position 0 it does
					// not count.
					if (fs.indexOf('[') > 0) {
						// a formatter of the project: PLUGIN[pattern]
						final IFormatter f = MdxContextUtil.createFormatter(fs, locale);
						if (f != null) {
							return f.format(value);
						}
					} else if (value instanceof Number) {
						// an MDX format string: a decimal pattern
						return new DecimalFormat(fs, DecimalFormatSymbols.getInstance(locale)).format(value);
					}
				} catch (RuntimeException e) {
					// a format string no formatter understands: the value is shown as it is
				}
			}
		}
		// Reached when no formatter applies: a non-number with a plain pattern, a rejected
		// pattern, or no format string.
		return String.valueOf(value);
	}

	/**
	 * The cursor: the tuple of each axis is set by the caller.
	 */
	protected class Cursor implements ICellPlanResultTupleCursor {

		/**
		 * Unset slots stay null. withAxes and getCurrentUnsafeTuple skip them.
		 */
		protected final ITuple[] current = new ITuple[axes.size()];

		@Override
		public void setTuple(int axisIndex, ITuple tuple) {
			current[axisIndex] = tuple;
		}

		@Override
		public Object getValue() {
			try {
				return value(current);
			} catch (MdxException e) {
				// The exception is returned as the cell value rather than thrown.
				return e;
			}
		}

		@Override
		public Object getPropertyValue(String propertyName) {
			return propertyValue(current, propertyName);
		}

		@Override
		public ITuple getCurrentUnsafeTuple() {
			// Members of every set axis tuple, concatenated in axis order.
			final List<IMdxMember> members = new ArrayList<>();
			for (ITuple t : current) {
				if (t != null) {
					for (int i = 0; i < t.getHierarchyCount(); i++) {
						members.add(t.getMember(i));
					}
				}
			}
			return new Tuple(members.toArray(new IMdxMember[0]), false);
		}

		@Override
		public Object getValue(IExpression expression) {
			try {
				final List<IMdxMember[]> all = coordinates(current);
				// Evaluated on the first slicer coordinate only; an empty slicer gives null.
				return all.isEmpty() ? null : evaluate(all.get(0), expression);
			} catch (MdxException e) {
				return e;
			}
		}

		@Override
		public IEpoch getEpoch() {
			return epoch;
		}

		@Override
		public ICellPlanResultTupleCursor createCursor() {
			// The new cursor starts with no tuples set; this cursor's tuples are not carried over.
			return new Cursor();
		}
	}

	/**
	 * An iteration over the cells of some positions of the result.
	 */
	public class CellIterator implements ICellPlanResultIterator {

		protected final List<ITuple[]> cells;

		/**
		 * -1 is before the first cell: next() must come before any read.
		 */
		protected int index = -1;

		/**
		 * @param cells the cells to go through, as a tuple for each axis
		 */
		public CellIterator(List<ITuple[]> cells) {
			this.cells = cells;
		}

		@Override
		public void startIteration() {
			index = -1;
		}

		@Override
		public boolean hasNext() {
			return index + 1 < cells.size();
		}

		@Override
		public void next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			index++;
		}

		@Override
		public void stopIteration() {
			// Moves to the end so that hasNext() returns false.
			index = cells.size();
		}

		@Override
		public Object getValue() {
			try {
				return value(cells.get(index));
			} catch (MdxException e) {
				return e;
			}
		}

		@Override
		public Object getPropertyValue(String propertyName) {
			return propertyValue(cells.get(index), propertyName);
		}

		@Override
		public ITuple getCurrentUnsafeTuple() {
			final List<IMdxMember> members = new ArrayList<>();
			for (ITuple t : cells.get(index)) {
				for (int i = 0; i < t.getHierarchyCount(); i++) {
					members.add(t.getMember(i));
				}
			}
			return new Tuple(members.toArray(new IMdxMember[0]), false);
		}

		@Override
		public IMdxCellProperty[] getCellProperties() {
			return cellProperties;
		}
	}

}
