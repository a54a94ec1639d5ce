package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.IMdxInfo;
import com.syvirel.pivot.mdx.statement.ISelectStatement;

import java.util.List;

/**
 * The description of a cell set with its MDX member and cell properties as they are.
 */
public class MdxCellSetInfo extends AMdxCellSetInfo<IMdxMemberProperty, IMdxCellProperty> implements IMdxInfo {

	/**
	 * Both constructors hand everything to the base class; this class only fixes the property
	 * types to the MDX ones.
	 */
	public MdxCellSetInfo(MdxCellSet cellSet, List<String> additionalIntrinsicMemberProperties) {
		super(cellSet, additionalIntrinsicMemberProperties);
	}

	public MdxCellSetInfo(String cubeName, List<IMdxCellSetAxis> axes, IMdxCellSetAxis slicerAxis,
			IMdxCellProperty[] cellProperties, ISelectStatement statement, List<String> additionalIntrinsicMemberProperties) {
		super(cubeName, axes, slicerAxis, cellProperties, statement, additionalIntrinsicMemberProperties);
	}

	/**
	 * The three conversions return their argument unchanged, so the member and cell properties of
	 * the cell set are exposed as they are.
	 */
	@Override
	protected IMdxMemberProperty convertMemberProperty(IMdxMemberProperty p) {
		return p;
	}

	@Override
	protected IMdxMemberProperty convertAdditionalIntrinsicMemberProperty(IMdxMemberProperty p) {
		return p;
	}

	@Override
	protected IMdxCellProperty convertCellProperty(IMdxCellProperty p) {
		return p;
	}

}
