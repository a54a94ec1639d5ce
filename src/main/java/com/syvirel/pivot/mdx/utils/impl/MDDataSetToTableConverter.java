package com.syvirel.pivot.mdx.utils.impl;

import com.syvirel.biz.xmla.IMDDataSet;
import com.syvirel.biz.xmla.IOlapInfo;
import com.syvirel.biz.xmla.impl.MDSchema_Property_Static;
import com.syvirel.biz.xmla.mdx.IMDProperty;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.result.IMdxAxesIterator;
import com.syvirel.pivot.mdx.result.IMdxCellIterator;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility to write the OLAP data from a MDDataSet to
 * a CSV. 
 * 
 *
 */
public class MDDataSetToTableConverter {

	/** The data set. */
	protected IMDDataSet dataSet;

	/**
	 * Constructor.
	 * @param dataSet	MDDataSet to be converted
	 * @throws NullPointerException if dataSet is null
	 */
	public MDDataSetToTableConverter(IMDDataSet dataSet) {
		if(dataSet==null) {
			throw new NullPointerException("The IMDDataSet cannot be null"); //$NON-NLS-1$
		}
		this.dataSet = dataSet;
	}

	/** 
	 * Write the MDDataset onto the outputStream as a set of 
	 * tabular tables using ';' as separator.
	 * @param out	outputStream where to write the dataSet
	 */
	public void write(OutputStream out) {
		ITableOutput tableOut =  new CSVTableOutput(out);
		write(tableOut);
	}

	/**
	 * Write the axes and the non null cells of the data set to the given table output.
	 * @param tableOutput	destination of the tables
	 */
	public void write(ITableOutput tableOutput) {
		
		IOlapInfo olapInfo = dataSet.getOlapInfo();
		
		tableOutput.setCubeName(olapInfo.getCubeName());
		
		// Axis
		IMdxAxesIterator<IMDProperty> axesIterator = dataSet.getAxesIterator();
		while (axesIterator.hasNextAxis()) {
			axesIterator.nextAxis();
			
			final String axisName =  axesIterator.getAxisName();
			final List<String> flatMemberProperties = new ArrayList<String>();
			final List<String> hierNames = new ArrayList<String>();
			axesIterator.filterProperties(new IMdxAxesIterator.IPropertyFilter() {
				@Override
				public boolean accept(String hierarchyUniqueName, String level, String property) {
					// The prefix is later wrapped as "[" + prefix + "].[" + property + "]"; with a
					// level, hierarchy "[A]" and level "L" give "[[A]].[L]].[p]".
					String prefix = hierarchyUniqueName + (level != null ? "].[" + level : "");
					flatMemberProperties.add(property);
					hierNames.add(prefix);
					// Every property is accepted, so the header columns match every value the
					// iterator returns.
					return true;
				}
			});
			tableOutput.startAxis(axisName, hierNames, flatMemberProperties);
			
			// The row array is reused for every position and handed to addPositionRow each time,
			// so an output that keeps the array will see it overwritten.
			Object[] row = new Object[flatMemberProperties.size()];
			while (axesIterator.hasNextPosition()) {
				axesIterator.nextPosition();
				
				// fill with properties values, level per level
				int f = -1;
				while (axesIterator.hasNextMember()) {
					axesIterator.nextMember();
					
					Collection<Object> propertiesValue = axesIterator.getFilteredMemberProperties().values();
					for (Object value : propertiesValue) {
						row[++f] = value;
					}
				}
				tableOutput.addPositionRow(row);
			}
			
			tableOutput.endAxis();
		}
		
		// Cells
		List<IMDProperty> cellProps = new ArrayList<IMDProperty>();
		IMdxCellIterator cellIterator = dataSet.getCellDataIterator();
		cellProps.addAll(olapInfo.getCellProperties());
		
		List<String> propertyNames = new ArrayList<String>();
		for (IMDProperty cellProperty : cellProps) {
			propertyNames.add(cellProperty.getName());
		}
		tableOutput.startCells(propertyNames);
		
		// Like the axis row, this array is refilled for every cell, so addCellRow must not keep
		// it.
		Object[] row = new Object[cellProps.size()];
		while (cellIterator.hasNextCell()) {
			cellIterator.nextCell();
			
			// Null cells are skipped, so cell rows are written only for non null cells.
			if (!cellIterator.getCellIsNull()) {
				for (int i = 0; i < row.length; i++) {
					// The ordinal is compared by identity with the static property and read
					// through getCellOrdinal, not by name.
					if (MDSchema_Property_Static.CELL_ORDINAL == cellProps.get(i)) {
						row[i] = cellIterator.getCellOrdinal();
					} else {
						row[i] = cellIterator.getPropertyValue(cellProps.get(i).getName());
					}
				}
				tableOutput.addCellRow(row);
			}
		}
		
		tableOutput.endCells();
	}
	
	/**
	 * Receiver of the axis and cell tables of a data set.
	 */
	public interface ITableOutput {

		void setCubeName(String name);
		void startAxis(String axisName, List<String> hierarchizedProperties, List<String> properties);
		void addPositionRow(Object[] row);
		void endAxis();
		void startCells(List<String> properties);
		void addCellRow(Object[] row);
		void endCells();
		
	}
	
	/**
	 * Table output writing ';' separated lines to a stream.
	 */
	public static class CSVTableOutput implements ITableOutput {
		
		protected final PrintWriter writer;
		
		public CSVTableOutput(OutputStream os) {
			OutputStreamWriter sw = new OutputStreamWriter(os);
			// The writer uses the platform default charset and is never closed; endCells is the
			// only place that flushes it.
			writer=new PrintWriter(new BufferedWriter(sw));
		}
		
		@Override
		public void setCubeName(String cubeName) {
			writer.println(cubeName);
			writer.println();
		}
		
		@Override
		public void startAxis(String axisName, List<String> hierNames, List<String> propertyNames) {
			writer.println(axisName);
			writeProperties(hierNames, propertyNames);
		}
		
		@Override
		public void addPositionRow(Object[] row) {
			writeRow(row);
		}
		
		@Override
		public void endAxis() {
			writer.println();
		}

		@Override
		public void startCells(List<String> propertyNames) {
			writer.println("Cells");
			writeProperties(null, propertyNames);
		}
		
		@Override
		public void addCellRow(Object[] row) {
			writeRow(row);
		}
		
		@Override
		public void endCells() {
			// Output written before endCells may stay buffered until this flush.
			writer.println();
			writer.flush();
		}
		
		/**
		 * Write the properties names in one line.
		 * @param asChildOf	prefix of each property name, or null for no prefix
		 */
		protected void writeProperties(List<String> asChildOf, List<String> propertyNames) {
			// f marks the first column, so ';' goes only between names and never before the first
			// one.
			boolean f = true;
			int i = 0;
			for(String propertyName : propertyNames) {
				if(!f) {
					writer.print(";");
				}
				f=false;
				if (null != asChildOf) {
					writer.print("[");
					// asChildOf must be as long as propertyNames, since it is read by the same
					// index.
					writer.print(asChildOf.get(i));
					writer.print("].[");
					writer.print(propertyName);
					writer.print("]");
				} else {
					writer.print(propertyName);
				}
				++i;
			}
			writer.println();
		}
		
		/**
		 * Write a row in the CSV.
		 * @param row	list of the values to write to the CSV
		 */
		protected void writeRow(Object[] row) {
			for(int i = 0; i < row.length; ++i) {
				if(i > 0) {
					writer.print(";"); //$NON-NLS-1$
				}
				// Null values are written as an empty field, so the row keeps its column count.
				if(row[i]!=null) {
					// This holds only when the value's class is MdxException or one of its
					// superclasses; a subclass of MdxException is printed with toString.
					if (row[i].getClass().isAssignableFrom(MdxException.class)) {
						// MdxException
						writer.append("Error(")
							.append(((MdxException)row[i]).getMessage())
						.append(")");
					} else {
						writer.print(row[i].toString());
					}
				}
			}
			writer.println();
		}
		
	}
}
