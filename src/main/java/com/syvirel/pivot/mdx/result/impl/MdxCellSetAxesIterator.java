package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.IMdxInfo;

import java.util.List;

/**
 * Iterates over the axes of a cell set with the MDX member properties its description gives.
 */
public class MdxCellSetAxesIterator extends AMdxCellSetAxesIterator<IMdxMemberProperty, IMdxMemberProperty> {

	/** The description of the cell set. */
	protected final IMdxInfo info;

	public MdxCellSetAxesIterator(IMdxInfo info, MdxCellSet cellSet) {
		super(cellSet);
		this.info = info;
	}

	public MdxCellSetAxesIterator(IMdxInfo info, List<IMdxCellSetAxis> axes, IMdxCellSetAxis slicerAxis) {
		super(axes, slicerAxis);
		this.info = info;
	}

	@Override
	public void filterProperties(IPropertyFilter selector) {
		final IHasDimensionality dim = getCurrentAxis().getDimensionality();
		for (int h = 0; h < dim.getHierarchyCount(); h++) {
			final String hierName = MdxUtil.hierarchyUniqueName(dim.getHierarchy(h));
			// Uses the list index, where the slicer is axesCount, as the description does, and not
			// getAxisIndex, which gives -1 for the slicer.
			for (IMdxMemberProperty p : info.getMemberProperties(axisIndex, h)) {
				// Level-less properties reach the filter with a null level.
				if (selector.accept(hierName, p.getLevel() != null ? p.getLevel().getName() : null, p.getName())) {
					// Appends to what the axis already has. Calling it twice on one axis adds the
					// properties again, and their values collapse into one map entry each.
					filteredProperties.add(p);
				}
			}
		}
	}

	@Override
	protected IMdxMemberProperty convertMemberProperty(IMdxMemberProperty p) {
		return p;
	}

	@Override
	protected boolean coverCurrentMember(IMdxMemberProperty p) {
		return _coverCurrentMember(p);
	}

	@Override
	protected Object getPropertyValue(IMdxMemberProperty p) {
		return _getPropertyValue(p);
	}

	/** @return the axis the iterator is on */
	public static IMdxCellSetAxis getCurrentAxis(MdxCellSetAxesIterator it) {
		return it.getCurrentAxis();
	}

	/** @return the member the iterator is on */
	public static IMdxMember getCurrentMember(MdxCellSetAxesIterator it) {
		return it.getCurrentMember();
	}

	/** @return the DISPLAY_INFO of the member the iterator is on */
	public static int getDisplayInfo(MdxCellSetAxesIterator it) {
		// These static accessors let callers outside the package reach the protected position of
		// an iterator.
		return it.getCurrentDisplayInfo(MdxMemberProperties.getProperty("DISPLAY_INFO"));
	}

}
