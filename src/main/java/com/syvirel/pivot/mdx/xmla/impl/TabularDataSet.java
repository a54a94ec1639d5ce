package com.syvirel.pivot.mdx.xmla.impl;

import com.syvirel.biz.xmla.ITabularDataSet;
import com.syvirel.biz.xmla.impl.MDSchema_Property_Static;
import com.syvirel.biz.xmla.mdx.IMDProperty;
import com.syvirel.biz.xmla.rowset.IRowsetColumn;
import com.syvirel.biz.xmla.servlet.impl.TabularRowSetDefinition;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.impl.MdxCellIterator;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.statement.IAxisName;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.utils.impl.Modulo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tabular view of an MDX cellset: one row per row tuple, one column per member property and column tuple.
 */
public class TabularDataSet implements ITabularDataSet {
	
	protected static final IMDProperty CELL_PROPERTY = MDSchema_Property_Static.VALUE;
	/**
	 * Fallback row properties used when neither axis lists any, so rows still show a caption and
	 * unique name.
	 */
	protected static final IMdxMemberProperty[] MEMBER_PROPERTY = new IMdxMemberProperty[] {
			MdxMemberProperties.getProperty("MEMBER_CAPTION"),
			MdxMemberProperties.getProperty("MEMBER_UNIQUE_NAME")
	};
	
	/** Rows data: one map per row, from column name to value **/
	protected List<Map<String,Object>> rowData;
	
	/** Rows definition : contain the rows and columns names */
	protected final IRowsetColumn[] rowColumns;
	
	/** Rows properties (members from the row axis try 1st from second axis)*/
	protected List<IMdxMemberProperty> rowProps;
	
	/** Cellset from MDX query  **/
	protected MdxCellSet cellset;
	
	/** modulo use to process Column-Row **/
	protected Modulo modulo;
	
	// the rows & columns lists 
	protected List<ITuple> rowsList;
	/**
	 * Tuples of each axis in cellset order; indexes from the modulo point into these lists.
	 */
	protected List<ITuple> columnsList;

	/**
	 * constructor require a CellSet from a MDX query
	 * @param cellset MDX resultset
	 */
	public TabularDataSet(MdxCellSet cellset) {
		// Builds the column layout only; rows are filled later by populate().
		this.cellset = cellset;
		
		List<IMdxCellSetAxis> axis = cellset.getAxes();
		Map<String,IMdxCellSetAxis> axisMap = new HashMap<>();
		
		for(IMdxCellSetAxis axes : axis){
			// Axes are keyed by name, so a later axis with the same name replaces an earlier one.
			axisMap.put(axes.getName().getName(), axes);
		}
		
		IMdxCellSetAxis columns = axisMap.get(IAxisName.COLUMNS.toString());
		IMdxCellSetAxis rows = axisMap.get(IAxisName.ROWS.toString());
		
		if(columns == null){
			// A cellset without a COLUMNS axis cannot be tabulated.
			throw new QuartetRuntimeException("Must contain columns");
		}
		
		// Insertion order is kept: row property columns come first, then one column per column
		// tuple, without duplicates.
		Set<String> rowDefinition = new LinkedHashSet<>();
		
		// Find the properties.
		// To make some columns more readable (for example level name),
		// MDX queries may have some properties in the ROWS axis. We thus keep
		// a reference to those levels as they must be appended 
		if (rows != null) {
			/* Try fetching member properties from second axis (rows) */
			rowProps = ((IAxisSpecification) cellset.getStatement().getAxes().get(1)).getMemberProperties();
			
			/* We fall back to first axis (columns) if the user did not set any property
			 * on the rows (because he may have done it on the columns).
			 */
			if (rowProps == null) {
				rowProps = ((IAxisSpecification) cellset.getStatement().getAxes().get(0)).getMemberProperties();
			}

			/* Finally, if neither axis has any property (i.e. the user did not use 
			 * any property), it might be unpleasant for pivot or excel users to have 
			 * empty columns, so we fall back to default properties.
			 */
			if (rowProps == null) {
				rowProps = Arrays.asList(MEMBER_PROPERTY);
			}
			IMdxCellSetAxis.IMdxCellSetAxisIterator itRows = rows.iterator();
			while(itRows.hasNext()){
				ITuple tuple = itRows.next();
				for(int i=0;i<tuple.getHierarchyCount();i++){
					IMdxMember member = tuple.getMember(i);
					LinkedHashMap<String, Object> membersPropertiesName = computeMemberProperty(member,rowProps);
					rowDefinition.addAll(membersPropertiesName.keySet());
				}
			}
		}
		
		IMdxCellSetAxis.IMdxCellSetAxisIterator it = columns.iterator();
		while(it.hasNext()){
			ITuple tuple = it.next();
			// Each column tuple becomes one column named by its members joined with dots.
			String levelUniqueName = appendLevelNames(tuple);
			rowDefinition.add(levelUniqueName);
		}
		
		int rowNumber = 0;
		rowColumns = new IRowsetColumn[rowDefinition.size()];
		for(String row : rowDefinition){
			rowColumns[rowNumber++] = new TabularRowSetDefinition.TabularRowSetColumn(row);
		}
		
		rowsList = getRowsAsList(rows);
		columnsList = getRowsAsList(columns);
		
		if(rowsList.size() == 0){
			// Without rows the ordinal maps only onto the column index; the row index stays -1
			// from computePosition.
			modulo = Modulo.create(new int[]{columnsList.size()});
		} else {
			// Columns come first, so the column index varies fastest; for 3 columns and 2 rows,
			// ordinal 4 gives column 1, row 1.
			modulo = Modulo.create(new int[]{columnsList.size(),rowsList.size()});
		}
		
		rowData = new ArrayList<Map<String,Object>>();
	}

	/**
	 * Populates the internal data structure from the MDX query results
	 */
	public void populate(){
		// Rows are pre-filled with member properties so rows whose cells are all empty still
		// appear.
		for(ITuple rowTuple : rowsList){
			Map<String,Object> valuesMap = new HashMap<>();
			for(int i=0;i<rowTuple.getHierarchyCount();i++){
				LinkedHashMap<String, Object> result = computeMemberProperty(rowTuple.getMember(i), rowProps);
				valuesMap.putAll(result);
			}
			rowData.add(valuesMap);
		}
		
		MdxCellIterator dataIterator = new MdxCellIterator(cellset);
		while(dataIterator.hasNextCell()){
			dataIterator.nextCell();
			int currentCellOrdinal = dataIterator.getCellOrdinal();
			int[] columnRowIndex = computePosition(currentCellOrdinal, modulo);
			int rowIndex = columnRowIndex[1];
			int columnIndex = columnRowIndex[0];
			
			// A row index of -1 means there is no ROWS axis; all cells then go into the single row
			// 0.
			ITuple rowMember = rowIndex!=-1? rowsList.get(rowIndex) : null; 
			ITuple columnMember = columnsList.get(columnIndex);
			
			rowIndex = (rowIndex == -1?0:rowIndex);
			Map<String, Object> rowMap;
			// A row index past the list end gets a new map; with the prefill above this only
			// happens when there are no rows.
			if(rowIndex < rowData.size()){
				rowMap = rowData.get(rowIndex);
			} else {
				rowMap = new HashMap<>();
				if(rowMember!=null){
					for(int i=0;i<rowMember.getHierarchyCount();i++){
						LinkedHashMap<String, Object> result = computeMemberProperty(rowMember.getMember(i), rowProps);
						rowMap.putAll(result);
					}
				}
				rowData.add(rowIndex, rowMap);
			}
			
			String levelUniqueName = null;
			if(columnMember.getHierarchyCount() == 0){
				// A tuple with no hierarchies cannot hold a measure, so measureName is null here
				// unless the slicer has one; levelUniqueName stays null and the value is stored
				// under a null key.
				String measureName = getMeasureName(columnMember);
				if(measureName == null){
					// The slicer axis must have at least one tuple, else next() throws.
					measureName = getMeasureName(cellset.getSlicerAxis().iterator().next());
				}
				if(measureName == null){
					throw new QuartetRuntimeException("Measure has to be defined");
				}
			} else {
				levelUniqueName = appendLevelNames(columnMember);
			}
			
			Object value = dataIterator.getPropertyValue(CELL_PROPERTY.getName());
			rowMap.put(levelUniqueName, value);
		}
	}

	public int getRowsCount() {
		return rowData.size();
	}

	public IRowsetColumn[] getRowColumns() {
		return rowColumns;
	}

	public Object getRowData(IRowsetColumn row, int rowIndex) {
		return rowData.get(rowIndex).get(row.getName());
	}


	/**
	 * append the level names to get the column header 
	 * @param columnMember the column tuple
	 * @return a string representing the column header for the given tuple
	 */
	protected String appendLevelNames(ITuple columnMember) {
		// The tuple must have at least one member: otherwise deleteCharAt(-1) throws
		// StringIndexOutOfBoundsException.
		StringBuilder levelUniqueName = new StringBuilder();
		for(int i=0;i<columnMember.getHierarchyCount();i++){
			IMdxMember member = columnMember.getMember(i);
			levelUniqueName.append(member.toString());
			levelUniqueName.append(".");
		}
		// Drops the trailing dot, e.g. "[A].[x]." becomes "[A].[x]".
		levelUniqueName.deleteCharAt(levelUniqueName.length()-1);
		return levelUniqueName.toString();
	}

	/**
	 * gets the name of the measure in the given column header
	 * @param columnMember the tuple 
	 * @return the measure name, or null if the tuple holds no measure
	 */
	protected String getMeasureName(ITuple columnMember) {
		for(int i=0;i<columnMember.getHierarchyCount();i++){
			IMdxMember member = columnMember.getMember(i);
			if(Members.isMeasure(member)){
				return member.toString();
			}
		}
		return null;
	}

	/** 
	 * computes the column and row position from the flat array
	 * @param currentCellOrdinal the cell ordinal
	 * @param modulo the column-row modulo
	 * @return the column & row position
	 */
	protected static int[] computePosition(int currentCellOrdinal,Modulo modulo) {
		// Both slots start at -1 so a position the modulo does not set reads as absent.
		int[] columnRowIndex = new int[2];
		Arrays.fill(columnRowIndex, -1);
		modulo.computePos(currentCellOrdinal,columnRowIndex);
		return columnRowIndex;
	}
	
	/** 
	 * gets the value of the specified properties for the member and its ancestors and return it as a map 
	 * @param member the member
	 * @param rowProps the list of the properties to fetch
	 * @return the value of the properties by name
	 */
	protected LinkedHashMap<String, Object> computeMemberProperty(IMdxMember member, List<IMdxMemberProperty> rowProps){
		LinkedHashMap<String,Object> result = new LinkedHashMap<>();
		// Row members must not be measures; measures belong on columns or the slicer.
		if (Members.isMeasure(member)) {
			throw new QuartetRuntimeException("There should not be measures in the rows " + member);
		}
		IMdxHierarchy dim = member.getHierarchy();
		// Walks up at most one step per level of the hierarchy, stopping once an All member or
		// null parent is reached.
		for (int levelIdx = 0; levelIdx < dim.getLevelCount(); levelIdx++) {
			if (member != null && !Members.isAll(member)) {
				for (int propIdx = 0; propIdx < rowProps.size(); propIdx++) {
					IMdxMemberProperty prop = rowProps.get(propIdx);
					Object val = prop.getValue(member);
					// Keys look like levelUniqueName.[PROPERTY], so each ancestor level yields its
					// own column.
					result.put(Members.levelUniqueName(member) + ".[" + prop.getName() + "]", val);
				}
				member = member.getParent();
			}
		}
		
		return result;
	}
	
	
	/** 
	 * returns true if the given tuples have hierarchy members 
	 * @param tupleList the list of tuples
	 * @return true if the list contains at least one hierarchy member, false otherwise
	 */
	protected boolean hasDimensionMembers(List<ITuple> tupleList) {
		// The empty check is redundant with the loop but makes the empty case explicit.
		if(tupleList.isEmpty()) {
			return false;
		}
		
		for(ITuple t : tupleList){
			IMdxMember[] array = t.arrayCopy();
			for (IMdxMember m : array) {
				if (!Members.isMeasure(m)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/** 
	 * returns the axis as a list of tuples
	 * @param axis the MDX cellset axis
	 * @return the axis as list of tuples
	 */
	protected List<ITuple> getRowsAsList(IMdxCellSetAxis axis) {
		List<ITuple> axisList = new ArrayList<>();
		// A null axis yields an empty list, which is how a query without ROWS is handled.
		if(axis != null){
			IMdxCellSetAxis.IMdxCellSetAxisIterator it = axis.iterator();
			while(it.hasNext()){
				ITuple tuple = it.next();
				axisList.add(tuple);
			}
		}
		return axisList;
	}
}
