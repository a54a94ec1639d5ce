/*
 * Fills a PositionData's name path, caption path and property map from one of two sources. One is
 * a live IMdxMember with its filtered property map keyed by IMdxMemberProperty. The other is an
 * AxisMemberDTO, whose caption path and string-keyed properties the caller has already prepared.
 * Each with-method replaces one field, so the last call wins.
 */
package com.selsaren.pivot.builder.cellset.impl;

import com.selsaren.pivot.json.cellset.PositionData;
import com.syvirel.biz.pivot.dto.AxisMemberDTO;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for building objects of class {@link PositionData}.
 */
public class PositionDataBuilder {

	public List<String> namePath;

	public List<String> captionPath;

	public Map<String, Object> properties;

	public PositionDataBuilder withNamePath(IMdxMember member) {
		namePath = Arrays.asList(Members.namePath(member));
		return this;
	}

	public PositionDataBuilder withCaptionPath(IMdxMember member) {
		captionPath = Members.captionPath(member);
		return this;
	}

	/**
	 * Re-keys the map by property name; if two properties share a name, only the one seen later in
	 * iteration order is kept.
	 */
	public PositionDataBuilder withProperties(Map<IMdxMemberProperty, Object> filteredProps) {
		Map<String, Object> properties = new HashMap<>();
		for (Map.Entry<IMdxMemberProperty, Object> entry : filteredProps.entrySet()) {
			String name = entry.getKey().getName();
			Object value = entry.getValue();
			properties.put(name, value);
		}
		this.properties = properties;
		return this;
	}

	public PositionDataBuilder withNamePath(AxisMemberDTO member) {
		namePath = Arrays.asList(member.getPath().getPath());
		return this;
	}

	public PositionDataBuilder withCaptionPath(List<String> captionPath) {
		this.captionPath = captionPath;
		return this;
	}

	/**
	 * The given map is stored without copying, so any later changes the caller makes to it show up
	 * in what build() passes on.
	 */
	public PositionDataBuilder withDtoProperties(Map<String, Object> properties) {
		this.properties = properties;
		return this;
	}

	public PositionData build() {
		return new PositionData(namePath, captionPath, properties);
	}
}
