package com.syvirel.biz.pivot.streaming;

import com.syvirel.biz.pivot.dto.CellDTO;
import com.syvirel.biz.pivot.streaming.impl.jaxb.CellEventAdapter;

import java.util.List;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Event of an MDX stream whose axes did not change: the cells that changed.
 */
@XmlJavaTypeAdapter(CellEventAdapter.class)
public interface ICellEvent extends IActivePivotEvent {

	/** @return the cells that changed */
	List<CellDTO> getCells();

	/** @return the names of the cell properties the cells carry */
	List<String> getCellProperties();
}
