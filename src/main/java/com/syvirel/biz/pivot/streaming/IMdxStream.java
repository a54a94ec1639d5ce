package com.syvirel.biz.pivot.streaming;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.dto.CellDTO;
import com.syvirel.biz.pivot.dto.CellSetDTO;
import com.syvirel.biz.pivot.query.IMDXQuery;
import com.syvirel.tech.streaming.IStream;

import java.util.List;

/**
 * Stream of an MDX query.
 */
public interface IMdxStream extends IStream<IMDXQuery> {

	/**
	 * Publishes the cells that changed, if the node is the one of this stream.
	 *
	 * @param epoch the epoch of the change
	 * @param mdxNodeIdentifier the identifier of the node that computed the change
	 * @param updatedCells the cells that changed
	 * @param cellProps the names of the cell properties the cells carry
	 */
	void viewUpdated(IEpoch epoch, IMdxStreamIdentifier mdxNodeIdentifier, List<CellDTO> updatedCells, List<String> cellProps);

	/**
	 * Publishes a whole cell set, if the node is the one of this stream.
	 *
	 * @param epoch the epoch of the cell set
	 * @param mdxNodeIdentifier the identifier of the node that computed the cell set
	 * @param streamEvent the cell set
	 */
	void publishCellSetDTO(IEpoch epoch, IMdxStreamIdentifier mdxNodeIdentifier, CellSetDTO streamEvent);
}
