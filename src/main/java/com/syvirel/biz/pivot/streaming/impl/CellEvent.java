package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.dto.CellDTO;
import com.syvirel.biz.pivot.streaming.ICellEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple DTO class representing a set of {@link ICellEvent}
 * 
 */
public class CellEvent extends ActivePivotEvent implements ICellEvent {
	/** serialVersionUID */
	private static final long serialVersionUID = -5716704765232778681L;

	/**
	 * List of updated cells
	 */
	protected List<CellDTO> cells;

	protected List<String> cellProps;

	/**
	 * Constructor for serialization
	 */
	public CellEvent() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param streamId
	 * @param id
	 * @param epoch
	 * @param queryId
	 * @param cells
	 * @param cellProps
	 */
	public CellEvent(String streamId,
			long id,
			long epoch,
			String queryId,
			List<CellDTO> cells,
			List<String> cellProps) {
		super(streamId, id, epoch, queryId);
		// The list is kept as is, not copied
		this.cells = cells;
		this.cellProps = cellProps;
	}


	/**
	 * @return the list of cells this event contains
	 */
	public List<CellDTO> getCells() {
		return cells;
	}

	/**
	 * @param cells
	 *            the list of cells to set
	 */
	public void setCells(List<CellDTO> cells) {
		this.cells = cells;
	}

	public List<String> getCellProperties() {
		return cellProps;
	}


	@Override
	protected void appendToString(StringBuilder b) {
		super.appendToString(b);
		b.append(", cellCount=").append(cells != null ? cells.size() : 0);
	}

	// IExternalizable

	/*
	 * (non-Javadoc)
	 * @see com.syvirel.tech.streaming.impl.StreamEvent#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);

		// Null cells are written as a count of 0, so after reading they come back as an empty
		// list, not null.
		int size = cells != null ? cells.size() : 0;
		// Properties go before the count; readExternal depends on this order.
		out.writeObject(cellProps);
		out.writeInt(size);

		for (int i = 0; i < size; i++) {
			cells.get(i).writeExternal(out);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.syvirel.tech.streaming.impl.StreamEvent#readExternal(java.io.ObjectInput)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);

		// The properties are read back as an object, so a null list written stays null.
		this.cellProps = (List<String>) in.readObject();

		int size = in.readInt();

		// Cells are always non-null after reading; with a count of 0 the list is empty.
		this.cells = new ArrayList<CellDTO>(size);

		for (int i = 0; i < size; i++) {
			CellDTO cell = new CellDTO();

			cell.readExternal(in);
			cells.add(cell);
		}
	}
}
