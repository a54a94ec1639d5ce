package com.syvirel.fwk.ordering;

import java.io.Serializable;
import java.util.Comparator;

import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * A comparator known by its type (plugin key).
 *
 * @param <T> the type of the compared objects
 */
public interface IComparator<T> extends Comparator<T>, IExtendedPluginValue, Serializable {

}
