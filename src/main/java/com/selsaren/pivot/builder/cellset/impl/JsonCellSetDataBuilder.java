/*
 * Assembles a JsonCellSetData from an epoch, a cube name, axes, cells and default members, each
 * set by a with-method that replaces its field before build() combines them. Axes, cells and
 * default members come either from a live MDX result (the axes iterator, a streaming cell
 * iterator, an IMdxCube) or from DTO lists. AxisDataBuilder, CellDataBuilder and
 * DefaultMemberDiscoveryBuilder do the per-item work. The static extractCells is shared with
 * JsonCellDataBuilder, so changing it affects both outputs.
 */
package com.selsaren.pivot.builder.cellset.impl;

import com.selsaren.pivot.builder.discovery.impl.CatalogDiscoveryBuilder;
import com.selsaren.pivot.builder.discovery.impl.DefaultMemberDiscoveryBuilder;
import com.selsaren.pivot.json.cellset.AxisData;
import com.selsaren.pivot.json.cellset.CellData;
import com.selsaren.pivot.json.cellset.JsonCellSetData;
import com.selsaren.pivot.json.discovery.DefaultMemberDiscovery;
import com.syvirel.biz.pivot.dto.AxisDTO;
import com.syvirel.biz.pivot.dto.CellDTO;
import com.syvirel.biz.pivot.dto.MemberDTO;
import com.syvirel.biz.pivot.streaming.impl.MdxStreamHelper;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;
import com.syvirel.pivot.mdx.result.impl.MdxCellSetAxesIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class helper for building objects of class {@link JsonCellSetData}.
 */
public class JsonCellSetDataBuilder {

	public long epoch;

	public String cube;

	public List<AxisData> axes;

	public List<CellData> cells;

	public List<DefaultMemberDiscovery> defaultMembers;

	public JsonCellSetDataBuilder withEpoch(long epoch) {
		this.epoch = epoch;
		return this;
	}

	public JsonCellSetDataBuilder withCube(String cube) {
		this.cube = cube;
		return this;
	}

	/**
	 * Produces one AxisData per axis the iterator yields. The id and hierarchies are read from the
	 * current axis before withPositions walks that axis's positions through the same iterator, so
	 * the order of the builder chain matters.
	 */
	public JsonCellSetDataBuilder withAxes(MdxCellSetAxesIterator axesIt) {
		List<AxisData> axes = new ArrayList<>();

		while (axesIt.hasNextAxis()) {
			axesIt.nextAxis();
			IMdxCellSetAxis mdxAxis = MdxCellSetAxesIterator.getCurrentAxis(axesIt);
			AxisData axis = new AxisDataBuilder().withId(mdxAxis.getName().getIndex()).withHierarchies(mdxAxis.getDimensionality()).withPositions(axesIt).build();
			axes.add(axis);
		}
		this.axes = axes;
		return this;
	}

	/**
	 * The exposed property names are worked out once from the iterator's declared properties and
	 * reused for every cell.
	 */
	public JsonCellSetDataBuilder withCells(MdxStreamHelper.StreamingCellIterator cellIterator) {
		IMdxCellProperty[] cellProperties = cellIterator.getCellProperties();

		boolean useFormattedValue = containsProperty(MdxCellProperty.FORMATTED_VALUE, cellProperties);
		List<String> propertyNames = getPropertiesToExpose(cellProperties);

		List<CellData> cells = new ArrayList<>();

		while (cellIterator.hasNextCell()) {
			cellIterator.nextCell();

			if (cellIterator.getCellIsNull()) {
				// Null cells are skipped
				continue;
			}

			// Because null cells are skipped, ordinals in the result can have gaps, for example 0
			// and 2 when cell 1 is null.
			Map<String, Object> cProperties = extractCellProperties(propertyNames, cellIterator);

			CellDataBuilder builder = new CellDataBuilder();
			builder.withOrdinal(cellIterator.getCellOrdinal()).withValue(cellIterator.getValue());
			// The formatted value is read only when FORMATTED_VALUE was requested; otherwise it
			// stays null in the cell.
			if (useFormattedValue) {
				builder.withFormattedValue(cellIterator.getFormattedValue());
			}
			builder.withProperties(cProperties);

			final CellData cell = builder.build();

			cells.add(cell);
		}
		this.cells = cells;
		return this;
	}

	public JsonCellSetDataBuilder withDefaultMembers(IMdxCube mdxCube) {
		this.defaultMembers = CatalogDiscoveryBuilder.getDefaultMembers(mdxCube);
		return this;
	}

	public JsonCellSetDataBuilder withAxes(List<AxisDTO> axesList) {
		List<AxisData> axes = new ArrayList<>();

		for (AxisDTO axisData : axesList) {
			AxisData axis = new AxisDataBuilder().withId(axisData.getIndex()).withHierarchies(axisData.getHierarchies()).withPositions(axisData.getPositions()).build();
			axes.add(axis);
		}

		this.axes = axes;
		return this;
	}

	/**
	 * A null list yields null default members, while an empty list yields an empty one. The path
	 * arrays and caption path arrays of each member become lists.
	 */
	public JsonCellSetDataBuilder withDefaultMembers(List<MemberDTO> defaultMembers) {
		if (defaultMembers == null) {
			this.defaultMembers = null;
			return this;
		}

		List<DefaultMemberDiscovery> defaultMembersResult = new ArrayList<DefaultMemberDiscovery>();

		for (MemberDTO defaultMember : defaultMembers) {
			DefaultMemberDiscovery defaultMem = new DefaultMemberDiscoveryBuilder().withDimension(defaultMember.getDimension()).withHierarchy(defaultMember.getHierarchy())
					.withPath(Arrays.asList(defaultMember.getPath().getPath())).withCaptionPath(Arrays.asList(defaultMember.getCaptionPath().getPath())).build();
			defaultMembersResult.add(defaultMem);
		}

		this.defaultMembers = defaultMembersResult;
		return this;
	}

	public JsonCellSetDataBuilder withCells(List<CellDTO> cells, List<String> cellsPropsName) {
		this.cells = extractCells(cells, cellsPropsName);
		return this;
	}

	public JsonCellSetData build() {
		return new JsonCellSetData(epoch, cube, axes, cells, defaultMembers);
	}

	/**
	 * Each CellDTO keeps its ordinal, value and formatted value. Its property values are
	 * positional, with the i-th value paired to the i-th name, so names [A, B] and values [1, 2]
	 * give {A=1, B=2}.
	 */
	public static List<CellData> extractCells(List<CellDTO> cells, List<String> cellsPropsName) {
		List<CellData> cellsResult = new ArrayList<>();
		for (CellDTO cellDto : cells) {
			Map<String, Object> propsResult = new HashMap<>();

			List<Object> cellPropValues = cellDto.getProperties();

			// If either list is null the cell gets an empty property map rather than null.
			// Otherwise the value list needs at least as many entries as there are names.
			if ((cellsPropsName != null) && (null != cellPropValues)) {
				for (int i = 0; i < cellsPropsName.size(); i++) {
					propsResult.put(cellsPropsName.get(i), cellPropValues.get(i));
				}
			}

			CellData cell = new CellDataBuilder().withOrdinal(cellDto.getOrdinal()).withValue(cellDto.getValue()).withFormattedValue(cellDto.getFormattedValue())
					.withProperties(propsResult).build();

			cellsResult.add(cell);
		}

		return cellsResult;
	}

	/**
	 * Linear scan using equals; it returns false for an empty array.
	 */
	private static boolean containsProperty(IMdxCellProperty cellProperty, IMdxCellProperty[] cellProperties) {
		for (IMdxCellProperty iMdxCellProperty : cellProperties) {
			if (cellProperty.equals(iMdxCellProperty)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the names of all requested properties, in request order, except ordinal, value and
	 * formatted value, which CellData carries in dedicated fields.
	 */
	private static List<String> getPropertiesToExpose(IMdxCellProperty[] cellProperties) {
		List<String> result = new ArrayList<>(cellProperties.length);
		for (IMdxCellProperty cellProperty : cellProperties) {
			if (cellProperty == MdxCellProperty.CELL_ORDINAL || cellProperty == MdxCellProperty.VALUE || cellProperty == MdxCellProperty.FORMATTED_VALUE) {
				// Those properties are handled differently
				continue;
			}
			result.add(cellProperty.getName());
		}
		return result;
	}

	/**
	 * Looks up each exposed name on the iterator's current cell, so it must run after nextCell.
	 */
	private static Map<String, Object> extractCellProperties(List<String> cellPropertyNames, MdxStreamHelper.StreamingCellIterator cellIterator) {
		final Map<String, Object> cProperties = new HashMap<>();
		for (String propertyName : cellPropertyNames) {
			cProperties.put(propertyName, cellIterator.getPropertyValue(propertyName));
		}
		return cProperties;
	}
}
