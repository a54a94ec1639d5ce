/*
 * Renders a location as text by walking each hierarchy's levels in order, joining hierarchies with
 * the hierarchy separator and levels with the level separator. The String overload fills a fresh
 * builder through the StringBuilder overload.
 */
package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationFormatter;
import com.syvirel.fwk.QuartetType;

/**
 * <p> Default location formatter. </p>
 * 
 * <p> Builds a {@link String} representation of an {@link ILocation}. </p>
 * 
 */
@QuartetType(intf=ILocationFormatter.class, description="Default location formatter")
public class LocationFormatter extends ALocationFormatter {
	
	// -----------------------------------------
	
	@Override
	public void format(StringBuilder sb, ILocation location) {
		
		int hierarchyCount = location.getHierarchyCount();
		for(int d = 0; d < hierarchyCount; ++d) {
			
			// Separators go only before the second and later items, so there is no leading
			// separator.
			if(d > 0) {
				sb.append(ILocation.HIERARCHY_SEPARATOR);
			}
			
			// A hierarchy of depth zero adds only its separator.
			int levelDepth = location.getLevelDepth(d);
			for(int l = 0; l < levelDepth; ++l) {
				
				if(l > 0) {
					sb.append(ILocation.LEVEL_SEPARATOR);
				}
				
				Object coordinate = location.getCoordinate(d, l);
				// For example, coordinates [a, null] then [b] give a, level separator, wildcard,
				// hierarchy separator, b.
				if(coordinate == null) {
					sb.append(ILocation.WILDCARD);
				} else {
					sb.append(coordinate);
				}
			}
		}
	}
	
	// -----------------------------------------

	@Override
	public String format(ILocation location) {
		
		StringBuilder sb = new StringBuilder();
		format(sb, location);
		return sb.toString();
	}
	
}
