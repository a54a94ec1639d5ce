package com.syvirel.biz.pivot.streaming;

import com.syvirel.biz.pivot.dto.DrillthroughResultDTO;
import com.syvirel.biz.pivot.dto.DrillthroughRowDTO;
import com.syvirel.biz.pivot.dto.IDrillthroughResultDTOState;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.tech.streaming.IStream;

import java.util.List;

/**
 * Stream of a drillthrough query.
 */
public interface IDrillthroughStream extends IStream<IDrillthroughQuery> {

	/** @return the state of the rows the stream has sent */
	IDrillthroughResultDTOState getDrillthroughState();

	/**
	 * Publishes a whole drillthrough result.
	 *
	 * @param epoch the epoch of the result
	 * @param result the result
	 */
	void publishDrillthroughDTO(long epoch, DrillthroughResultDTO result);

	/**
	 * Publishes the rows that changed.
	 *
	 * @param epoch the epoch of the change
	 * @param addedOrUpdatedRows the added or updated rows
	 * @param removedRows the removed rows
	 */
	void viewUpdated(long epoch, List<DrillthroughRowDTO> addedOrUpdatedRows, List<DrillthroughRowDTO> removedRows);
}
