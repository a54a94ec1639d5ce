package com.syvirel.biz.pivot.streaming;

import com.syvirel.biz.pivot.dto.DrillthroughRowDTO;
import com.syvirel.biz.pivot.streaming.impl.jaxb.DrillthroughUpdateEventAdapter;

import java.util.List;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Event of a drillthrough stream carrying the rows added, updated and removed since its last
 * event.
 */
@XmlJavaTypeAdapter(DrillthroughUpdateEventAdapter.class)
public interface IDrillthroughUpdateEvent extends IActivePivotEvent {

	/** @return the added or updated rows */
	List<DrillthroughRowDTO> getAddedOrUpdatedRows();

	/** @return the removed rows (ordinals with no content) */
	List<DrillthroughRowDTO> getRemovedRows();
}
