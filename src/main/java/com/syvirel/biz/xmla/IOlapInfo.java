/*
 * Specializes the generic MDX result info with MD properties for both type parameters.
 */
package com.syvirel.biz.xmla;

import com.syvirel.biz.xmla.mdx.IMDProperty;
import com.syvirel.pivot.mdx.result.IGenericMdxResultInfo;

public interface IOlapInfo extends IGenericMdxResultInfo<IMDProperty, IMDProperty> {
}
