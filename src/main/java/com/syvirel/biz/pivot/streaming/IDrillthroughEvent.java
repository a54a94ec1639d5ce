package com.syvirel.biz.pivot.streaming;

import com.syvirel.biz.pivot.dto.DrillthroughHeaderDTO;
import com.syvirel.biz.pivot.dto.DrillthroughResultDTO;
import com.syvirel.biz.pivot.dto.DrillthroughRowDTO;
import com.syvirel.biz.pivot.streaming.impl.jaxb.DrillthroughEventAdapter;

import java.util.List;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Event of a drillthrough stream carrying its whole result.
 */
@XmlJavaTypeAdapter(DrillthroughEventAdapter.class)
public interface IDrillthroughEvent extends IActivePivotEvent {

	/** @return the drillthrough result */
	DrillthroughResultDTO getResult();

	/** @return the headers of the result */
	List<DrillthroughHeaderDTO> getHeaders();

	/** @return the rows of the result */
	List<DrillthroughRowDTO> getRows();

	/** @return the estimated total count of rows */
	int getEstimatedTotalRowCount();
}
