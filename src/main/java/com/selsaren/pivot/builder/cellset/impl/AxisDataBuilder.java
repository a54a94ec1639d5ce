/*
 * Collects an axis id, its hierarchy list and its positions, and build() packs them into an
 * AxisData. Each part has two fillers, one reading live MDX metadata and a MdxCellSetAxesIterator,
 * the other reading DTO lists. Each filler simply replaces its field, so the two sources can be
 * mixed and the last call wins. Positions form one inner list per position, holding one
 * PositionData per member in iteration order. Fields left unset reach AxisData as 0 or null.
 */
package com.selsaren.pivot.builder.cellset.impl;

import com.selsaren.pivot.json.cellset.AxisData;
import com.selsaren.pivot.json.cellset.HierarchyData;
import com.selsaren.pivot.json.cellset.PositionData;
import com.syvirel.biz.pivot.dto.AxisMemberDTO;
import com.syvirel.biz.pivot.dto.AxisPositionDTO;
import com.syvirel.biz.pivot.dto.HierarchyDTO;
import com.syvirel.fwk.util.impl.GenericList;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.result.IMdxAxesIterator;
import com.syvirel.pivot.mdx.result.impl.MdxCellSetAxesIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for building objects of class {@link AxisData}.
 */
public class AxisDataBuilder {

	public int id;

	public List<HierarchyData> hierarchies;

	public List<List<PositionData>> positions;

	public AxisDataBuilder withId(int id) {
		this.id = id;
		return this;
	}

	/**
	 * Emits one HierarchyData per index from 0 to getHierarchyCount()-1, pairing the owning
	 * dimension's name with the hierarchy name, so list order follows the axis dimensionality.
	 */
	public AxisDataBuilder withHierarchies(IHasDimensionality dimensionality) {
		List<HierarchyData> hierarchies = new ArrayList<>();
		for (int i = 0; i < dimensionality.getHierarchyCount(); i++) {
			IMdxHierarchy mdxHierarchy = dimensionality.getHierarchy(i);
			final String dimension = mdxHierarchy.getDimension().getName();
			final String hierarchy = mdxHierarchy.getName();
			hierarchies.add(new HierarchyData(dimension, hierarchy));
		}
		this.hierarchies = hierarchies;
		return this;
	}

	/**
	 * Reads positions from wherever the shared iterator currently stands, so the caller must
	 * already have moved it to the wanted axis. The members of each position become one inner
	 * list.
	 */
	public AxisDataBuilder withPositions(MdxCellSetAxesIterator axesIt) {
		// Accept every property, don't filter any
		axesIt.filterProperties(new IMdxAxesIterator.IPropertyFilter() {
			@Override
			public boolean accept(String hierarchyUniqueName, String level, String property) {
				return true;
			}
		});

		List<List<PositionData>> positions = new ArrayList<>();
		while (axesIt.hasNextPosition()) {
			axesIt.nextPosition();
			List<PositionData> data = new ArrayList<>();
			while (axesIt.hasNextMember()) {
				axesIt.nextMember();
				IMdxMember member = MdxCellSetAxesIterator.getCurrentMember(axesIt);
				PositionData position = new PositionDataBuilder().withNamePath(member).withCaptionPath(member).withProperties(axesIt.getFilteredMemberProperties()).build();
				data.add(position);
			}
			positions.add(data);
		}
		this.positions = positions;
		return this;
	}

	public AxisDataBuilder withHierarchies(List<HierarchyDTO> hierarchiesDto) {
		List<HierarchyData> hierarchies = new ArrayList<>();
		for (HierarchyDTO hierarchyDto : hierarchiesDto) {
			final String dimension = hierarchyDto.getDimension();
			final String hierarchy = hierarchyDto.getName();
			hierarchies.add(new HierarchyData(dimension, hierarchy));
		}
		this.hierarchies = hierarchies;
		return this;
	}

	public AxisDataBuilder withPositions(List<AxisPositionDTO> positionsList) {
		List<List<PositionData>> positions = new ArrayList<>();

		for (AxisPositionDTO position : positionsList) {
			List<PositionData> data = new ArrayList<>();
			List<AxisMemberDTO> members = position.getMembers();

			for (int i = 0; i < members.size(); i++) {
				AxisMemberDTO member = members.get(i);
				// Copies the DTO's property map so that the removal and insertion below leave the
				// DTO itself untouched.
				Map<String, Object> props = new HashMap<>(member.getProperties());
				// Each member must carry an ANCESTOR_CAPTION entry holding a GenericList of
				// strings, and the member's own caption is appended to it. For example, ancestors
				// [All, Europe] with caption France give the caption path [All, Europe, France].
				GenericList<String> ancestor = (GenericList<String>) props.get("ANCESTOR_CAPTION");
				List<String> captionPath = new ArrayList<String>(ancestor.getRecords());
				captionPath.add(member.getCaption());
				// The ancestor captions move into the caption path and are dropped from the
				// exposed properties, while DISPLAY_INFO is added so it travels with the other
				// properties.
				props.remove("ANCESTOR_CAPTION");
				props.put("DISPLAY_INFO", member.getDisplayInfo());

				PositionDataBuilder posDataBuilder = new PositionDataBuilder().withNamePath(member).withCaptionPath(captionPath).withDtoProperties(props);
				data.add(posDataBuilder.build());
			}
			positions.add(data);
		}
		this.positions = positions;
		return this;
	}

	public AxisData build() {
		return new AxisData(id, hierarchies, positions);
	}
}
