package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IBufferedCellSetWriter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

/**
 * Interface meant to simplify delegation of the recreation of the same cell set
 * writer in several places, as well as to identify contexts for recreation.
 * 
 */
public interface IBufferedCellSetWriterFactory {

	/**
	 * @param location
	 * 		location of the entries to write
	 * @param measure
	 * 		measure of the entries to write
	 * @return new buffered cell set writer to write the entries for this entry.
	 */
	IBufferedCellSetWriter createBufferedCellSetWriter(ILocation location, IMeasureMember measure);

}
