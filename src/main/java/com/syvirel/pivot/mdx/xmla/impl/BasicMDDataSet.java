/*
 * Exposes an MdxCellSet as an XMLA multidimensional dataset. The constructor builds one
 * OlapMdxCellSetInfo from the cell set; the axes iterator reuses it, while cell iteration reads
 * the cell set directly.
 */
package com.syvirel.pivot.mdx.xmla.impl;

import com.syvirel.biz.xmla.IMDDataSet;
import com.syvirel.biz.xmla.IOlapInfo;
import com.syvirel.biz.xmla.mdx.IMDProperty;
import com.syvirel.pivot.mdx.result.IMdxAxesIterator;
import com.syvirel.pivot.mdx.result.IMdxCellIterator;
import com.syvirel.pivot.mdx.result.impl.AMdxCellSetInfo;
import com.syvirel.pivot.mdx.result.impl.MdxCellIterator;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.result.impl.OlapCellSetAxesIterator;

import java.util.List;

public class BasicMDDataSet implements IMDDataSet {

	protected final MdxCellSet cellset;
	protected final OlapMdxCellSetInfo olapInfo;

	public BasicMDDataSet(MdxCellSet cellset) {
		// Without an explicit list, only the mandatory member properties are added as intrinsic
		// properties.
		this(cellset, AMdxCellSetInfo.MANDATORY_MEMBER_PROPERTIES);
	}

	public BasicMDDataSet(MdxCellSet cellset, List<String> additionalIntrinsicMemberProperties) {
		this.cellset = cellset;
		this.olapInfo = new OlapMdxCellSetInfo(cellset, additionalIntrinsicMemberProperties);
	}

	@Override
	public IOlapInfo getOlapInfo() {
		return this.olapInfo;
	}

	@Override
	public IMdxAxesIterator<IMDProperty> getAxesIterator() {
		// A fresh iterator is created on each call, so callers can traverse the axes more than
		// once.
		return new OlapCellSetAxesIterator(this.olapInfo, this.cellset);
	}

	@Override
	public IMdxCellIterator getCellDataIterator() {
		// With zero cells, a shared singleton is returned whose hasNextCell is always false and
		// whose other methods throw.
		if (cellset.getCellCount() == 0) {
			return DummyCellIterator.INSTANCE;
		}
		return new MdxCellIterator(cellset);
	}
}
