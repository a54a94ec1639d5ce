/*
 * Selects the member properties of an OLAP cell set axis, keeping each one as a pair whose left
 * side is the OLAP property exposed to callers and whose right side is the member property used to
 * read values. filterProperties fills the inherited filteredProperties list hierarchy by hierarchy
 * for the current axisIndex, adding intrinsic properties before the axis's own member properties,
 * so that order is the column order callers see.
 */
package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.biz.xmla.mdx.IMDProperty;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.result.IMdxAxesIterator;
import com.syvirel.pivot.mdx.result.IMdxInfo;
import com.syvirel.pivot.mdx.xmla.impl.OlapMdxCellSetInfo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Olap implementation of a {@link IMdxAxesIterator} on a {@link MdxCellSet}
 *
 */
public class OlapCellSetAxesIterator extends AMdxCellSetAxesIterator<IMDProperty, IPair<IMDProperty,IMdxMemberProperty>> {

	/** Conformed olap cell set info. */
	protected final OlapMdxCellSetInfo info;

	/**
	 * @param info conformed olap cell set information
	 * @param cellSet the underlying cell set
	 */
	public OlapCellSetAxesIterator(OlapMdxCellSetInfo info, MdxCellSet cellSet) {
		super(cellSet);
		this.info = info;
	}
	
	@Override
	protected IMDProperty convertMemberProperty(IPair<IMDProperty, IMdxMemberProperty> p) {
		// Callers only see the OLAP side of the pair.
		return p.getLeft();
	}
	
	@Override
	protected boolean coverCurrentMember(IPair<IMDProperty, IMdxMemberProperty> p) {
	  // Coverage and value lookup both go through the member property on the right side.
	  return _coverCurrentMember(p.getRight());
	}
	
	@Override
	protected Object getPropertyValue(IPair<IMDProperty, IMdxMemberProperty> property) {
	  return _getPropertyValue(property.getRight());
	}
	
	@Override
	public void filterProperties(IMdxAxesIterator.IPropertyFilter selector) {
		final int hierCount = info.getHierarchiesCount(axisIndex);
		for(int hierIndex = 0; hierIndex < hierCount; ++hierIndex) {
			final String hierName = info.getHierarchyUniqueName(axisIndex, hierIndex);
			
			// Add the OlapIntrinsicMemberProperties
			// They are not filtered by level.
			Set<String> props = new LinkedHashSet<String>(info.getAdditionalIntrinsicMemberProperties());
			for (String intrinsicMemberProperty : props) {
				IMdxMemberProperty p = MdxMemberProperties.getProperty(intrinsicMemberProperty);
				assert null != p : intrinsicMemberProperty;
				final IMDProperty mdP = OlapMdxCellSetInfo.getAdditionalIntrinsicProperty(p);
				assert null != mdP : intrinsicMemberProperty;
				
				// Intrinsic properties are offered with a null level, so one accepted property
				// adds one pair for every hierarchy on the axis.
				if (selector.accept(hierName, null, p.getName())) {
					filteredProperties.add(new Pair<IMDProperty, IMdxMemberProperty>(mdP, p));
				}
			}
			// Add real properties
			
			final IMdxInfo mdxInfo = info.getMdxInfo();
			final List<IMdxMemberProperty> list = mdxInfo.getMemberProperties(axisIndex, hierIndex);
			// A null list adds no member properties for this hierarchy, leaving only its intrinsic
			// ones.
			if (null != list) {
				for (IMdxMemberProperty p: list) {
					String levelName = p.getLevel() != null ? p.getLevel().getName() : null;
					if (selector.accept(hierName, levelName, p.getName())) {
						// The left side is the rewritten form of the property, not the property
						// itself.
						filteredProperties.add(new Pair<IMDProperty, IMdxMemberProperty>(OlapMdxCellSetInfo.getRewrittenProperty(p), p));
					}
				}
			}
			
		}
	}

}
