package com.syvirel.pivot.mdx.xmla.impl;

import com.syvirel.biz.xmla.IOlapInfo;
import com.syvirel.biz.xmla.impl.MDProperty;
import com.syvirel.biz.xmla.impl.MDSchema_Property_Static;
import com.syvirel.biz.xmla.impl.XmlaTypes;
import com.syvirel.biz.xmla.mdx.IMDProperty;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.result.IMdxInfo;
import com.syvirel.pivot.mdx.result.impl.AMdxCellSetInfo;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.result.impl.MdxCellSetInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * An helper class which computes and stores information about the underlying {@link MdxCellSet}. Like {@link MdxCellSetInfo} this class stores the
 * list of members and cell properties, but with specificities of OLAP structure. The members are the same of which stored by {@link MdxCellSetInfo}.
 * The cell properties are mapped to {@link IMDProperty} (OLAP).
 */
public class OlapMdxCellSetInfo extends AMdxCellSetInfo<IMDProperty, IMDProperty> implements IOlapInfo {

	/** Internal cached LEVEL_NUMBER property (not aliased) */
	protected static final IMDProperty LEVEL_NUMBER_UNALIASED =
			new MDProperty(MDSchema_Property_Static.LEVEL_NUMBER.getName(), MDSchema_Property_Static.LEVEL_NUMBER.getDataType());

	/** Internal cached LEVEL_UNIQUE_NAME property (not aliased) */
	protected static final IMDProperty LEVEL_UNIQUE_NAME_UNALIASED = new MDProperty(
			MDSchema_Property_Static.LEVEL_UNIQUE_NAME.getName(), MDSchema_Property_Static.LEVEL_UNIQUE_NAME.getDataType());

	/** Internal cached MEMBER_CAPTION property (not aliased) */
	protected static final IMDProperty MEMBER_CAPTION_UNALIASED =
			new MDProperty(MDSchema_Property_Static.MEMBER_CAPTION.getName(), MDSchema_Property_Static.MEMBER_CAPTION.getDataType());

	/** Internal cached MEMBER_UNIQUE_NAME property (not aliased) */
	protected static final IMDProperty MEMBER_UNIQUE_NAME_UNALIASED = new MDProperty(
			MDSchema_Property_Static.MEMBER_UNIQUE_NAME.getName(), MDSchema_Property_Static.MEMBER_UNIQUE_NAME.getDataType());

	/** Map of properties that must be renamed to the mandatory OlapInfo level properties (not aliased, level property) */
	public static final Map<String, IMDProperty> REWRITTEN_PROPERTIES;
	static {
		// Keys are upper-cased names, matching the upper-casing done in getRewrittenProperty.
		Map<String, IMDProperty> tmp = new HashMap<>(4);
		tmp.put(LEVEL_NUMBER_UNALIASED.getName().toUpperCase(), LEVEL_NUMBER_UNALIASED);
		tmp.put(LEVEL_UNIQUE_NAME_UNALIASED.getName().toUpperCase(), LEVEL_UNIQUE_NAME_UNALIASED);
		tmp.put(MEMBER_CAPTION_UNALIASED.getName().toUpperCase(), MEMBER_CAPTION_UNALIASED);
		tmp.put(MEMBER_UNIQUE_NAME_UNALIASED.getName().toUpperCase(), MEMBER_UNIQUE_NAME_UNALIASED);
		REWRITTEN_PROPERTIES = Collections.unmodifiableMap(tmp);
	}

	/** The underlying {@link IMdxInfo} */
	protected final IMdxInfo mdxInfo;

	public OlapMdxCellSetInfo(MdxCellSet cellSet, List<String> additionalIntrinsicMemberProperties) {
		super(cellSet, additionalIntrinsicMemberProperties);
		// Keeps a separate MDX view of the same cell set with no extra intrinsic properties, apart
		// from the OLAP view built by the parent.
		mdxInfo = new MdxCellSetInfo(cellSet, Collections.emptyList());
	}

	public IMdxInfo getMdxInfo() {
		return mdxInfo;
	}

	@Override
	protected IMDProperty convertMemberProperty(IMdxMemberProperty p) {
		return getRewrittenProperty(p);
	}

	@Override
	protected IMDProperty convertAdditionalIntrinsicMemberProperty(IMdxMemberProperty p) {
		return getAdditionalIntrinsicProperty(p);
	}

	@Override
	protected IMDProperty convertCellProperty(IMdxCellProperty p) {
		String name = p.getName();
		// Unknown cell properties still get a property object typed Unknown, so this never returns
		// null.
		IMDProperty prop = MdxToOlapPropertyMapping.getCellProperty(name);
		if (null != prop) {
			return prop;
		}
		return new MDProperty(name, XmlaTypes.Unknown);
	}

	/**
	 * Returns the {@link IMDProperty} whose name is the same as the one of the {@link IMdxMemberProperty} provided in parameter. Only member
	 * properties which are part of the additional intrinsic properties will be returned by this method.
	 * <p>
	 * If no property could be found for the name of the property, null is returned.
	 * </p>
	 * 
	 * @param p the MDX member property
	 * @return the corresponding property
	 */
	public static IMDProperty getAdditionalIntrinsicProperty(IMdxMemberProperty p) {
		// Can return null when the name is not in the member mapping.
		return MdxToOlapPropertyMapping.getMemberProperty(p.getName());
	}

	/**
	 * Returns a rewritten property (as defined by {@link #REWRITTEN_PROPERTIES} for instance), if required, or delegates
	 * to {@link #getAdditionalIntrinsicProperty(IMdxMemberProperty)} otherwise.
	 * 
	 * @param p the MDX property to rewrite if necessary
	 * @return an {@link IMDProperty} matching the provided name
	 */
	public static IMDProperty getRewrittenProperty(IMdxMemberProperty p) {
		// Lookup order matters: the four rewritten level and member properties take precedence
		// over the general mapping. Anything found in neither becomes an Unknown-typed property,
		// so the result is never null.
		IMDProperty result = REWRITTEN_PROPERTIES.get(p.getName().toUpperCase());
		if (null != result) {
			return result;
		}
		result = getAdditionalIntrinsicProperty(p);
		if (null != result) {
			return result;
		}
		return new MDProperty(p.getName(), XmlaTypes.Unknown);
	}

}
