package com.syvirel.biz.pivot.streaming;

import java.util.List;

/**
 * State of the cell set an MDX stream has sent.
 */
public interface ICellSetDTOState {

	/** @return the names of the cell properties of the cells */
	List<String> getCellProperties();
}
