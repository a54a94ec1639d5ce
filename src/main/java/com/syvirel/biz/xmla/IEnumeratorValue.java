/*
 * One enumeration entry: a name, a description and the value object.
 */
package com.syvirel.biz.xmla;

public interface IEnumeratorValue {

    String getName();

    String getDescription();

    Object getValue();

}
