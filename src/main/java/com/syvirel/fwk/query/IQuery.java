package com.syvirel.fwk.query;

import java.io.Serializable;

import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * A query. Its type (plugin key) tells which engine executes it.
 *
 * @param <ResultType> the type of the result of the query
 */
public interface IQuery<ResultType> extends IExtendedPluginValue, Serializable {

}
