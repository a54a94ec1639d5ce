package com.syvirel.biz.pivot.streaming.impl;

import com.syvirel.biz.pivot.dto.AxisDTO;
import com.syvirel.biz.pivot.dto.CellSetDTO;
import com.syvirel.biz.pivot.streaming.ICellSetEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Simple DTO class representing a set of {@link ICellSetEvent}
 * 
 */
public class CellSetEvent extends ActivePivotEvent implements ICellSetEvent {
	/** serialVersionUID */
	private static final long serialVersionUID = 9195218444886838833L;

	/**
	 * The CellSetDTO carried by this event.
	 */
	protected CellSetDTO cellSet;

	/** Name of the cube */
	protected String cube;

	/**
	 * Constructor for serialization
	 */
	public CellSetEvent() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param streamId
	 * @param id
	 * @param epoch
	 * @param queryId
	 * @param cubeName
	 * @param cellSet
	 */
	public CellSetEvent(String streamId,
			long id,
			long epoch,
			String queryId,
			String cubeName,
			CellSetDTO cellSet) {
		super(streamId, id, epoch, queryId);
		this.cube = cubeName;
		this.cellSet = cellSet;
	}

	/**
	 * @see com.syvirel.biz.pivot.streaming.ICellSetEvent#getCube
	 */
	public String getCube() {
		return cube;
	}

	/**
	 * @param cubeName
	 *            the cubeName to set
	 */
	public void setCube(String cubeName) {
		this.cube = cubeName;
	}

	/**
	 * @see com.syvirel.biz.pivot.streaming.ICellSetEvent#getCellSet()
	 */
	public CellSetDTO getCellSet() {
		return cellSet;
	}

	/**
	 * @param cellSet
	 *            the cellSetDTO to set
	 */
	public void setCellSet(CellSetDTO cellSet) {
		this.cellSet = cellSet;
	}

	@Override
	protected void appendToString(StringBuilder sb) {
		super.appendToString(sb);
		sb.append(", cubeName=").append(cube).append(", ");
		if (this.cellSet != null) {
			int[] axesSizes;
			if (this.cellSet.getAxes() != null) {
				axesSizes = new int[this.cellSet.getAxes().size()];
				int i = 0;
				for (AxisDTO csa : this.cellSet.getAxes()) {
					// -1 marks a null axis and 0 an axis with no position list, so the two cases
					// stay distinguishable in the log.
					int posCount = -1;
					if (null != csa) {
						posCount = csa.getPositions() != null ? csa.getPositions().size() : 0;
					}
					axesSizes[i++] = posCount;
				}
			} else {
				axesSizes = new int[0];
			}

			sb.append("notSlicingAxisCard=").append(Arrays.toString(axesSizes)).append(", ");
			sb.append("cellCount=").append(
					this.cellSet.getCells() != null ? this.cellSet.getCells().size() : 0);
		} else {
			sb.append("no cellSet");
		}
	}

	// IExternalizable

	/*
	 * (non-Javadoc)
	 * @see com.syvirel.tech.streaming.impl.StreamEvent#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);

		// writeUTF throws on a null cube name, so a CellSetEvent needs a pivot id to be
		// externalized.
		out.writeUTF(cube);

		boolean hasCellSet = cellSet != null;
		// A boolean flag precedes the cell set so a null cell set round-trips as null.
		out.writeBoolean(hasCellSet);
		if (hasCellSet) {
			cellSet.writeExternal(out);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.syvirel.tech.streaming.impl.StreamEvent#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);

		this.cube = in.readUTF();

		boolean hasCellSet = in.readBoolean();
		// When the flag is false the cell set field is left untouched, which is null for a freshly
		// constructed event.
		if (hasCellSet) {
			this.cellSet = new CellSetDTO();
			this.cellSet.readExternal(in);
		}
	}
}
