/*
 * Builds a JsonCellData from an epoch and a cell list, with the epoch left at 0 unless withEpoch
 * is called.
 */
package com.selsaren.pivot.builder.cellset.impl;

import com.selsaren.pivot.json.cellset.CellData;
import com.selsaren.pivot.json.cellset.JsonCellData;
import com.syvirel.biz.pivot.dto.CellDTO;

import java.util.List;

/**
 * Class helper for building {@link JsonCellData} objects.
 */
public class JsonCellDataBuilder {

	public long epoch;

	public List<CellData> cells;

	public JsonCellDataBuilder withEpoch(long epoch) {
		this.epoch = epoch;
		return this;
	}

	public JsonCellData build() {
		return new JsonCellData(epoch, cells);
	}

	/**
	 * Delegates to JsonCellSetDataBuilder.extractCells, so property names and values pair up by
	 * index exactly as they do for a full cell set.
	 */
	public JsonCellDataBuilder withCells(List<CellDTO> cells, List<String> cellProps) {
		this.cells = JsonCellSetDataBuilder.extractCells(cells, cellProps);
		return this;
	}
}
