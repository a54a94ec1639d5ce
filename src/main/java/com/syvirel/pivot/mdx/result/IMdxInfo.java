package com.syvirel.pivot.mdx.result;

import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;

/**
 * Description of an MDX result with the MDX member and cell properties.
 */
public interface IMdxInfo extends IGenericMdxResultInfo<IMdxMemberProperty, IMdxCellProperty> {
}
