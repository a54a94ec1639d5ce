/*
 * Turns every caption request of the cube formatter interface into one call of the abstract
 * getCaption, tagged with the kind of entity being named, so subclasses only decide how a name is
 * looked up. Most getters pass only the innermost name and drop the enclosing dimension or
 * hierarchy names, so equal names in different places share one caption. The cube caption is
 * looked up with the cube name fixed at construction.
 */
package com.syvirel.biz.pivot.cube.formatter.impl;

import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.fwk.format.impl.ALocalizable;

import java.util.Locale;

/**
 * Abstract class implementing generic formatting caption methods.
 * 
 *
 */
public abstract class ACubeFormatter extends ALocalizable implements ICubeFormatter {

	/**
	 * Each constant carries the string key of its dictionary; CubeFormatter and the factory look
	 * dictionaries up by getType(), so these strings must match the keys the dictionaries are
	 * stored under.
	 */
	public enum Type {
	    GENERAL("_GENERAL_"),
	    MEASURES("_MEASURES_"),
	    DIMENSIONS("_DIMENSIONS_"),
	    HIERARCHIES("_HIERARCHIES_"),
	    LEVELS("_LEVELS_"),
	    GROUPS("_GROUPS_"),
	    FOLDER("_FOLDERS_"),
	    CUBES("_CUBES_"),
	    DRILLTHOUGH("_DRILLTHOUGH_"),
	    KPI("_KPIS_"),
	    FORMATTERS("_FORMATTERS_"),
	    CALCULATED_MEMBER("_MEMBERS_"),
	    SET("_SETS_"),
	    DESCRIPTION("_DESCRIPTIONS_");
	    
	    private final String type;
	    
	    private Type(String value) {
	        type = value;
	    }
	    
	    /**
	     * @return the type
	     */
	    public String getType() {
	        return type;
	    }
	}
	
	/**
	 * Cube name
	 */
	protected final String cubeName;

	/**
	 * Constructor
	 */
	public ACubeFormatter(Locale locale, String cubeName) {
		super(locale);
		this.cubeName = cubeName;
	}

	@Override
	public String getDimensionCaption(String dimentionName) {
		return getCaption(Type.DIMENSIONS, dimentionName);
	}

	@Override
	public String getHierarchyCaption(String dimensionName, String hierarchyName) {
		// Only hierarchyName is used, so two dimensions with a hierarchy of the same name get the
		// same caption.
		return getCaption(Type.HIERARCHIES, hierarchyName);
	}

	@Override
	public String getLevelCaption(String dimentionName, String hierarchyName, String levelName) {
		// Dimension and hierarchy names are ignored; the level name alone is the key.
		return getCaption(Type.LEVELS, levelName);
	}

	@Override
	public String getMeasureGroupCaption(String groupName) {
		return getCaption(Type.GROUPS, groupName);
	}

	@Override
    public String getCubeCaption() {
		// Unlike the other getters, the key is the cubeName given to the constructor, not an
		// argument.
		return getCaption(Type.CUBES, cubeName);
	}

	@Override
	public String getDrillthoughCaption(String fieldName) {
		return getCaption(Type.DRILLTHOUGH, fieldName);
	}

	@Override
	public String getFolderCaption(String folderName) {
	    return getCaption(Type.FOLDER, folderName);
	}

	@Override
	public String getKpiCaption(String kpiCaption) {
		return getCaption(Type.KPI, kpiCaption);
	}

	@Override
	public String getCalculatedMemberCaption(String dimensionName, String hierarchyName, String levelName, String memberName) {
		// Only memberName is used; the three enclosing names play no part in the lookup.
		return getCaption(Type.CALCULATED_MEMBER, memberName);
	}

	@Override
    public String getDescription(String description) {
	    // The description text itself is the lookup key, so a description is translated as one
	    // whole string.
	    return getCaption(Type.DESCRIPTION, description);
	}

	@Override
    public String getSetCaption(String setName) {
        return getCaption(Type.SET, setName);
	}
	
	/**
	 * Implementors return the internationalized caption.
	 */
	protected abstract String getCaption(Type type, String name);
}
