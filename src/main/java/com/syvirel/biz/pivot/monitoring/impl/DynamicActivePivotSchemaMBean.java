/*
 * Exposes a pivot schema through JMX as a dynamic MBean with two read-only string-array
 * attributes: the ids of the schema's pivots and a text form of each datastore field. The
 * constructor registers the attribute metadata in the inherited attributes map. doGetAttribute
 * then dispatches on the attribute name to build each value on demand. buildChild wraps
 * multi-version pivot children in their own MBean and leaves any other child type to the parent
 * class.
 */
package com.syvirel.biz.pivot.monitoring.impl;

import com.selsaren.store.IDatastoreSelectionSession;
import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.fwk.monitoring.jmx.IDynamicMonitoring;
import com.syvirel.fwk.monitoring.jmx.impl.ADynamicMonitoring;

import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.ReflectionException;

/**
 *
 * MBean to manage an ActivePivotSchema
 *
 * @see ADynamicMonitoring
 *
 */
public class DynamicActivePivotSchemaMBean extends ADynamicMonitoring<IActivePivotSchema> {

    /** Attribute enumeration */
    protected final static String PIVOTS = "Pivots";
    protected final static String FIELDS = "Fields";

    /**
     * Constructor
     *
     * @param id
     * @param manager
     * @param activePivotSchema
     */
    public DynamicActivePivotSchemaMBean(String id, DynamicActivePivotManagerMBean manager, IActivePivotSchema activePivotSchema) {
        super(id, manager, activePivotSchema);

        // "[Ljava.lang.String;" is the JVM type name of String[], which is what doGetAttribute
        // returns for both attributes. The three flags make each attribute readable, not writable
        // and not an "is" getter.
        this.attributes.put(PIVOTS, new MBeanAttributeInfo(PIVOTS, "[Ljava.lang.String;", "Pivots related to the ActivePivotSchema", true, false, false));
        this.attributes.put(FIELDS, new MBeanAttributeInfo(FIELDS, "[Ljava.lang.String;", "ActivePivotSchema's underlying fields and the detail about their indexation", true, false, false));
    }

    @Override
    protected synchronized Object doGetAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        if(PIVOTS.equals(attribute)) {
            IActivePivotSchema schema = ((IActivePivotSchema)getUnderlying());
            return schema.getPivotIds().toArray(new String[0]);
        } else if(FIELDS.equals(attribute)) {
            return retrieveFields();
        }

        // Any attribute name other than Pivots or Fields reads as null rather than raising
        // AttributeNotFoundException.
        return null;
    }

    private String[] retrieveFields() {
        IActivePivotSchema schema = ((IActivePivotSchema)getUnderlying());

        IDatastoreSelectionSession datastoreSession = schema.getDatastoreSession();
        if (datastoreSession == null) {
            // When the schema has no datastore session, the Fields attribute reads as null rather
            // than as an empty array.
            return null;
        }

        Map<String, IField> schemaFields = datastoreSession.getFieldMap();
        // The array is sized from the map and filled in the map's value iteration order, one
        // toString per field, so every slot is set.
        String[] fields = new String[schemaFields.size()];
        int i = 0;
        for (IField field : schemaFields.values()) {
            fields[i++] = field.toString();
        }

        return fields;
    }

    @Override
    protected Object doInvoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        // Whatever operation name or parameters arrive, nothing is invoked and the same fixed
        // message comes back.
        return "operation executed successfully";
    }


    @Override
    protected  IDynamicMonitoring<?>  buildChild(String id, ADynamicMonitoring<?> parent, Object underlying) {
        // The new pivot MBean gets this schema MBean as its parent, not the passed parent
        // argument. Children of any other type go through the superclass.
        if (underlying instanceof IMultiVersionActivePivot) {
            return new DynamicActivePivotMBean(id, this, (IMultiVersionActivePivot) underlying);
        }
        return super.buildChild(id, parent, underlying);
    }
}
