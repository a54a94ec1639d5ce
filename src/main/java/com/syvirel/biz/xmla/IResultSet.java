/*
 * Marker type shared by tabular and multidimensional data sets; it declares no methods.
 */
package com.syvirel.biz.xmla;

public interface IResultSet {
}
