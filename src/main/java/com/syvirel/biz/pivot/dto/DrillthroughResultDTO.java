package com.syvirel.biz.pivot.dto;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Transfer form of the result of a drillthrough query: the headers of its columns, its rows and
 * the estimated total count of rows.
 */
@XmlRootElement(name = "drillthroughResult")
@XmlType
public class DrillthroughResultDTO implements Externalizable {

	/** serialVersionUID */
	private static final long serialVersionUID = 5460123470183361095L;

	/**
	 * Each list is stored as given, not copied, by the constructor and the setters. rows may be
	 * null, and the binary form keeps a null list apart from an empty one.
	 */
	protected List<DrillthroughHeaderDTO> headers;
	protected List<DrillthroughRowDTO> rows;
	protected int estimatedTotalRowCount;

	/** Constructor for serialization */
	public DrillthroughResultDTO() {
	}

	public DrillthroughResultDTO(List<DrillthroughHeaderDTO> headers, List<DrillthroughRowDTO> rows, int estimatedTotalRowCount) {
		this.headers = headers;
		this.rows = rows;
		this.estimatedTotalRowCount = estimatedTotalRowCount;
	}

	@XmlElementWrapper(name = "headers")
	@XmlElement(name = "header")
	public List<DrillthroughHeaderDTO> getHeaders() {
		return headers;
	}

	public void setHeaders(List<DrillthroughHeaderDTO> headers) {
		this.headers = headers;
	}

	@XmlElementWrapper(name = "rows")
	@XmlElement(name = "row")
	public List<DrillthroughRowDTO> getRows() {
		return rows;
	}

	public void setRows(List<DrillthroughRowDTO> rows) {
		this.rows = rows;
	}

	public int getEstimatedTotalRowCount() {
		return estimatedTotalRowCount;
	}

	public void setEstimatedTotalRowCount(int estimatedTotalRowCount) {
		this.estimatedTotalRowCount = estimatedTotalRowCount;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The binary layout is headers, estimated count, row count, then each row. readExternal
		// reads in exactly this order, so the two methods must change together.
		out.writeObject(headers);
		out.writeInt(estimatedTotalRowCount);
		// A null row list is written as -1 so that it reads back as null. An empty list writes 0
		// and reads back as an empty list. Each row goes through its own writeExternal, with no
		// class header per row.
		int size = rows == null ? -1 : rows.size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			rows.get(i).writeExternal(out);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.headers = (List<DrillthroughHeaderDTO>) in.readObject();
		this.estimatedTotalRowCount = in.readInt();
		int size = in.readInt();
		if (size >= 0) {
			this.rows = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				// Rows are rebuilt with the no-argument constructor and their own readExternal,
				// which matches how writeExternal wrote them.
				DrillthroughRowDTO row = new DrillthroughRowDTO();
				row.readExternal(in);
				this.rows.add(row);
			}
		} else {
			this.rows = null;
		}
	}

	@Override
	public String toString() {
		// Only the row count is printed, and a null list counts as 0, so the text cannot tell null
		// rows from an empty list.
		return "DrillthroughResult headers=" + headers + ", rows=" + (rows == null ? 0 : rows.size()) + ", estimatedTotalRowCount=" + estimatedTotalRowCount;
	}
}
