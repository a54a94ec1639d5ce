/*
 * Converts drillthrough rows to and from a DTO for JAXB. Marshalling turns each cell into its
 * string form, while unmarshalling passes the DTO content and ordinal straight to a new
 * DrillthroughRow.
 */
package com.syvirel.biz.pivot.impl.jaxb;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.context.drillthrough.impl.DrillthroughRow;
import com.syvirel.biz.pivot.dto.DrillthroughRowDTO;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DrillthroughRowAdapter extends XmlAdapter<DrillthroughRowDTO, IDrillthroughRow> {

	@Override
	public DrillthroughRowDTO marshal(IDrillthroughRow row) throws Exception {

		Object[] content = row.getContent();
		// A null content array is passed on as null rather than as an empty array.
		if (content != null) {

			int elementCount = content.length;
			String[] strings = new String[elementCount];
			for (int i = 0; i < elementCount; i++) {
				// A null cell stays a null entry rather than the text "null".
				strings[i] = content[i] == null ? null : String.valueOf(content[i]);
			}

			return new DrillthroughRowDTO(row.getOrdinal(), strings);
		} else {
			return new DrillthroughRowDTO(row.getOrdinal(), null);
		}
	}

	@Override
	public IDrillthroughRow unmarshal(DrillthroughRowDTO row) throws Exception {
		// Cells come back in the string form that marshal wrote, not as their original types.
		return new DrillthroughRow(row.getContent(), row.getOrdinal());
	}

}
