package com.syvirel.biz.pivot.dto;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;

/**
 * State of the rows a drillthrough stream has sent: each row kept with the ordinal it was sent
 * under, so that later updates of the same row reuse that ordinal.
 */
public interface IDrillthroughResultDTOState {

	/**
	 * Stores a row under an ordinal.
	 *
	 * @param row the row to store
	 * @param ordinal the ordinal of the row
	 * @return the transfer form of the stored row
	 */
	DrillthroughRowDTO addRow(IDrillthroughRow row, int ordinal);

	/**
	 * @return the next free ordinal, which is then taken
	 */
	int getAndIncrementMaxOrdinal();

	/**
	 * Brings a row into the form the state stores (and sends) it.
	 *
	 * @param row a row
	 * @return the normalized row
	 */
	IDrillthroughRow normalize(IDrillthroughRow row);

	/** @return the epoch of the rows of the state */
	long getEpoch();

	/** Forgets every row and resets the ordinals. */
	void clear();
}
