package com.syvirel.biz.pivot.streaming;

import com.syvirel.biz.pivot.dto.CellSetDTO;
import com.syvirel.biz.pivot.streaming.impl.jaxb.CellSetEventAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Event of an MDX stream carrying a whole cell set (its first view, or a view whose axes
 * changed).
 */
@XmlJavaTypeAdapter(CellSetEventAdapter.class)
public interface ICellSetEvent extends IActivePivotEvent {

	/** @return the cube of the cell set */
	String getCube();

	/** @return the cell set */
	CellSetDTO getCellSet();
}
