/*
 * Answers a DISCOVER_PROPERTIES request by writing one row for each XMLA property definition. Each
 * row gives the property's name, description, XML type, access type, required flag and current
 * value. fillRowSet first reads the PROPERTY_NAME restriction and the request's Catalog property.
 * It then walks either every property the xmlaHandler knows or only the restricted ones, writing
 * six columns and calling writer.next() to close each row. The Catalog property reports the
 * checked catalog name, while every other property reports its value from the request through
 * XmlaPropertyHelper.
 */
package com.syvirel.biz.xmla.discovery.mdp.impl;

import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.xmla.IDiscovery;
import com.syvirel.biz.xmla.IXmlaProperty;
import com.syvirel.biz.xmla.discovery.impl.APivotDiscoveryHandler;
import com.syvirel.biz.xmla.impl.LoggingXMLA;
import com.syvirel.biz.xmla.impl.RestrictionHelper;
import com.syvirel.biz.xmla.impl.XmlaProperties;
import com.syvirel.biz.xmla.impl.XmlaPropertyHelper;
import com.syvirel.biz.xmla.rowset.IRowWriter;
import com.syvirel.pivot.mdx.meta.IMdxCube;

import java.util.Collection;
import java.util.logging.Level;

public class Discover_PropertiesHandler extends APivotDiscoveryHandler {
    /**
     * Generated UID
     */
    private static final long serialVersionUID = -2361512115866194003L;

    @Override
    protected void fillRowSet(IDiscovery request, IRowWriter writer, RestrictionHelper restrictionHelper, ICatalog catalog, IMdxCube cube) {

        // A null result means the client gave no PROPERTY_NAME restriction, so every property is
        // listed. A non-null but empty collection lists nothing, because the restricted loop then
        // has nothing to iterate.
        Collection<Object> restrictions = restrictionHelper.getRestriction(Discover_PropertiesDefinition.PROPERTY_NAME);

        // If a Property/Catalog was specified, only specified values will be
        // returned.
        // And if none was specified, all properties will be returned.

        XmlaPropertyHelper propHelper = new XmlaPropertyHelper(request, false);
        // Read once up front so both branches report the same catalog value.
        String catalogName = propHelper.getProperty(XmlaProperties.Catalog, String.class);

        // A catalog name the manager does not hold is dropped, so the VALUE column never echoes an
        // unknown catalog. For example, a request naming "Sales" when only "Risk" is loaded
        // reports the Catalog property's default value instead.
        if (catalogName != null && !manager.getCatalogs().containsKey(catalogName)) {
            catalogName = null;
        }

        if (restrictions == null) {

            for (IXmlaProperty propDef : xmlaHandler.getAllProperties()) {
                // Keys are compared as strings ignoring case, so a definition whose key differs
                // from XmlaProperties.Catalog only in letter case still takes the catalog path.
                if (propDef.key().toString().equalsIgnoreCase(XmlaProperties.Catalog.key().toString())) {

                    writer.write(Discover_PropertiesDefinition.PROPERTY_NAME, propDef.name());
                    writer.write(Discover_PropertiesDefinition.PROPERTY_DESCRIPTION, propDef.description());
                    writer.write(Discover_PropertiesDefinition.PROPERTY_TYPE, propDef.getType().getXmlType());
                    writer.write(Discover_PropertiesDefinition.PROPERTY_ACCESS_TYPE, propDef.getAccessType());
                    writer.write(Discover_PropertiesDefinition.IS_REQUIRED, Boolean.valueOf(propDef.getIsRequired()));
                    // Falls back to the definition's default when the request named no catalog or
                    // named one that is not loaded.
                    writer.write(Discover_PropertiesDefinition.VALUE, catalogName == null ? propDef.getDefaultValue() : catalogName);
                    writer.next();

                } else {

                    writer.write(Discover_PropertiesDefinition.PROPERTY_NAME, propDef.name());
                    writer.write(Discover_PropertiesDefinition.PROPERTY_DESCRIPTION, propDef.description());
                    writer.write(Discover_PropertiesDefinition.PROPERTY_TYPE, propDef.getType().getXmlType());
                    writer.write(Discover_PropertiesDefinition.PROPERTY_ACCESS_TYPE, propDef.getAccessType());
                    writer.write(Discover_PropertiesDefinition.IS_REQUIRED, Boolean.valueOf(propDef.getIsRequired()));
                    // Every other property takes its value straight from the request through the
                    // helper, whatever the helper returns for a property the request did not set.
                    writer.write(Discover_PropertiesDefinition.VALUE, propHelper.getProperty(propDef, Object.class));
                    writer.next();
                }
            }

        } else {
            for (Object restriction : restrictions) {

                // Restriction values are resolved one at a time in the client's order, so a
                // repeated name yields a repeated row.
                IXmlaProperty propDef = xmlaHandler.getProperty(restriction);
                if (null == propDef) {
                    // An unknown name is logged and skipped rather than failing the request, so
                    // the rowset holds only the names that resolve.
                    LoggingXMLA.logger.log(Level.WARNING, "WARN_MISSING_DISCOVER_PROPERTY", restriction);
                } else {

                    if (propDef.key().toString().equalsIgnoreCase(XmlaProperties.Catalog.key().toString())) {

                        writer.write(Discover_PropertiesDefinition.PROPERTY_NAME, propDef.name());
                        writer.write(Discover_PropertiesDefinition.PROPERTY_DESCRIPTION, propDef.description());
                        writer.write(Discover_PropertiesDefinition.PROPERTY_TYPE, propDef.getType().getXmlType());
                        writer.write(Discover_PropertiesDefinition.PROPERTY_ACCESS_TYPE, propDef.getAccessType());
                        writer.write(Discover_PropertiesDefinition.IS_REQUIRED, Boolean.valueOf(propDef.getIsRequired()));
                        writer.write(Discover_PropertiesDefinition.VALUE, catalogName == null ? propDef.getDefaultValue() : catalogName);
                        writer.next();

                    } else {

                        writer.write(Discover_PropertiesDefinition.PROPERTY_NAME, propDef.name());
                        writer.write(Discover_PropertiesDefinition.PROPERTY_DESCRIPTION, propDef.description());
                        writer.write(Discover_PropertiesDefinition.PROPERTY_TYPE, propDef.getType().getXmlType());
                        writer.write(Discover_PropertiesDefinition.PROPERTY_ACCESS_TYPE, propDef.getAccessType());
                        writer.write(Discover_PropertiesDefinition.IS_REQUIRED, Boolean.valueOf(propDef.getIsRequired()));
                        writer.write(Discover_PropertiesDefinition.VALUE, propHelper.getProperty(propDef, Object.class));
                        writer.next();
                    }
                }
            }
        }

    }

    @Override
    public String getType() {
        return "DISCOVER_PROPERTIES";
    }

}
