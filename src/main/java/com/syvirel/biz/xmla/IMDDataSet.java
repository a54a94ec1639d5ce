/*
 * Multidimensional result set: OLAP metadata, an iterator over the axes yielding MD properties,
 * and a separate iterator over cell data.
 */
package com.syvirel.biz.xmla;

import com.syvirel.biz.xmla.mdx.IMDProperty;
import com.syvirel.pivot.mdx.result.IMdxAxesIterator;
import com.syvirel.pivot.mdx.result.IMdxCellIterator;

public interface IMDDataSet extends IResultSet {

	public IOlapInfo getOlapInfo();

	public IMdxAxesIterator<IMDProperty> getAxesIterator();

	public IMdxCellIterator getCellDataIterator();

}
