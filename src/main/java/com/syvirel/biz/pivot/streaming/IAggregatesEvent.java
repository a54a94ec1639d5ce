package com.syvirel.biz.pivot.streaming;

import com.syvirel.biz.pivot.dto.AggregateDTO;
import com.syvirel.biz.pivot.streaming.impl.jaxb.AggregatesEventAdapter;

import java.util.List;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Event of a get aggregates stream: the aggregates that changed.
 */
@XmlJavaTypeAdapter(AggregatesEventAdapter.class)
public interface IAggregatesEvent extends IActivePivotEvent {

	/** @return the aggregates that changed */
	List<AggregateDTO> getAggregates();
}
