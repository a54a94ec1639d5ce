/*
 * Wraps an IOlapElement and forwards its name, properties, hash code and text form to it, keeping
 * the wrapped element in a protected field that subclasses in this package read directly.
 */
package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IOlapElement;

import java.util.Properties;

/**
 * Base impl for subcube elements, jsut wrap the base cube element a delegate
 */
public class ASubCubeElement<ElementType extends IOlapElement> implements IOlapElement {
    
    private static final long serialVersionUID = 4189076317967015726L;
    
    protected final ElementType element;
    
    /**
     * Constructor
     * @param element
     */
    public ASubCubeElement(ElementType element) {
        this.element=element;
    }
    

    @Override
    public String getName() {
        return element.getName();
    }


    @Override
    public Properties getProperties() {
        return element.getProperties();
    }


    @Override
    public boolean equals(Object obj) {
        if ( obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Equality is decided by the other object's equals applied to the wrapped element. Two
        // wrappers of the same element therefore compare through the element's own equals, and a
        // bare element that the wrapped one equals also matches.
        return obj.equals(element);
    }

    @Override
    public int hashCode() {
        // Hash code is the wrapped element's, which keeps it in step with equals delegating to
        // that element.
        return element.hashCode();
    }

    @Override
    public String toString() {
        return element.toString();
    }

}
