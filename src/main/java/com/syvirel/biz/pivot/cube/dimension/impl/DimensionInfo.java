/*
 * DimensionInfo holds the fixed descriptive data of one dimension: a checked name, properties,
 * ordinal, visibility flag, a read-only set of group IDs and a type that falls back to REGULAR.
 * All fields are final and set once in the constructor. equals and hashCode compare type, groups,
 * name, ordinal and visibility but ignore properties, so two infos that differ only in properties
 * are equal. toString is the only method that also prints the properties.
 */
package com.syvirel.biz.pivot.cube.dimension.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Simple implementation of {@link IDimensionInfo}
 */


public class DimensionInfo implements IDimensionInfo {
    private static final long serialVersionUID = 1L;

    /** Dimension name */
    protected final String name;

    /** Dimension properties */
    protected final Properties properties;

    /** Ordinal */
    protected final int ordinal;

    /** Visibility flag */
    protected final boolean visible;

    /** Group IDs */
    protected final Set<String> groups;

    /** Type of the dimension. */
    protected final IDimension.DimensionType dimensionType;

    /**
     * Constructor.
     *
     * @param name
     *          The name of the dimension
     * @param properties
     *          Properties of the dimension
     * @param ordinal
     *          Ordinal
     * @param measureGroups
     *          Groups of the dimension
     * @param visible
     *          Visibility flag
     * @param dimensionType
     *          Type of the dimension
     */
    public DimensionInfo(String name, final Properties properties,
            final int ordinal,
            final Set<String> measureGroups,
            final boolean visible,
            final IDimension.DimensionType dimensionType) {

        // Null and empty names throw IllegalArgumentException; a name of spaces only, such as " ",
        // passes because only isEmpty is checked.
        if (null == name) {
            throw new IllegalArgumentException(
                    "The name of a dimension " + "cannot be null");
        } else if (name.isEmpty()) {
            throw new IllegalArgumentException(
                    "The name of a dimension " + "cannot be empty");
        }
        this.name = name;
        // The Properties object is stored as given, so later changes made by the caller show up
        // through getProperties.
        this.properties = properties;
        this.ordinal = ordinal;

        this.visible = visible;
        // Groups are copied into a new HashSet before being wrapped, so later changes to the
        // caller's set do not show up here, duplicates collapse, and a null argument gives an
        // empty set; getGroups therefore never returns null and cannot be modified.
        this.groups = Collections.unmodifiableSet(measureGroups != null
                ? new HashSet<String>(measureGroups) : new HashSet<String>());

        // A null type becomes REGULAR, so getDimensionType never returns null.
        if (dimensionType != null) {
            this.dimensionType = dimensionType;
        } else {
            this.dimensionType = IDimension.DimensionType.REGULAR;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public Set<String> getGroups() {
        return groups;
    }

    @Override
    public IDimension.DimensionType getDimensionType() {
        return dimensionType;
    }

    @Override
    public int hashCode() {
        // The hash is built with multiplier 31 over type, groups, name, ordinal and visible, in
        // that order; properties stay out so that equal objects keep equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((dimensionType == null) ? 0 : dimensionType.hashCode());
        result = prime * result + ((groups == null) ? 0 : groups.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ordinal;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (visible ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means a subclass instance never equals a plain DimensionInfo,
        // even when every field matches.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DimensionInfo other = (DimensionInfo) obj;
        if (ordinal != other.ordinal) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (dimensionType != other.dimensionType) {
            return false;
        }
        if (groups == null) {
            if (other.groups != null) {
                return false;
            }
        } else if (!groups.equals(other.groups)) {
            return false;
        }
        if (visible != other.visible) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // The output has the form "DimensionInfo [name=..., ordinal=..., dimensionType=...,
        // groups=..., visible=..., properties=...]".
        builder.append("DimensionInfo [name=");
        builder.append(this.name);
        builder.append(", ordinal=");
        builder.append(this.ordinal);
        builder.append(", dimensionType=");
        builder.append(this.dimensionType);
        builder.append(", groups=");
        builder.append(this.groups);
        builder.append(", visible=");
        builder.append(this.visible);
        builder.append(", properties=");
        builder.append(this.properties);
        builder.append(']');
        return builder.toString();
    }

}
