/*
 * Converts drillthrough headers to and from a DTO for JAXB, copying the same four values (name,
 * caption, visibility and type) in both directions.
 */
package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughHeader;
import com.syvirel.biz.pivot.dto.DrillthroughHeaderDTO;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DrillthroughHeaderAdapter extends XmlAdapter<DrillthroughHeaderDTO, IDrillthroughHeader> {

	@Override
	public DrillthroughHeaderDTO marshal(IDrillthroughHeader header) {
		return new DrillthroughHeaderDTO(header.getName(),header.getCaption(),header.isVisible(), header.getType());
	}

	@Override
	public IDrillthroughHeader unmarshal(DrillthroughHeaderDTO header) {
		// The result is always the concrete DrillthroughHeader, whatever implementation was
		// marshalled.
		return new DrillthroughHeader(header.getName(),header.getCaption(),header.isVisible(), header.getType());
	}

}
