package com.selsaren.pivot.services.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.query.IMapQuery;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.pivot.mdx.utils.impl.ServicesUtil;

import java.util.Collection;
import java.util.List;

/**
 * Implementation of map query converter
 *
 * @param <I>
 *            query type to convert
 * @param <O>
 *            converted query type
 */
public abstract class AMapQueryConverter<I extends IMapQuery<?>, O extends IQuery<?>> {
	/**
	 * The active pivot version
	 */
	protected final IActivePivotVersion apVersion;
	/**
	 * The new Context values.
	 */
	protected final List<? extends IContextValue> newContextValues;

	/**
	 * Constructor.
	 *
	 * @param apVersion
	 *            the active pivot version
	 */
	public AMapQueryConverter(IActivePivotVersion apVersion) {
		this.apVersion = apVersion;
		// With this constructor newContextValues stays null, so subclasses fall back to the
		// context values carried by the query being converted.
		this.newContextValues = null;
	}

	/**
	 * Constructor.
	 *
	 * @param apVersion
	 *            the active pivot version
	 * @param newContextValues
	 *            new context values
	 */
	public AMapQueryConverter(IActivePivotVersion apVersion, List<? extends IContextValue> newContextValues) {
		this.apVersion = apVersion;
		this.newContextValues = newContextValues;
	}

	/**
	 * Actually convert the query
	 *
	 * @param plugin
	 *            the query plugin
	 * @param coordinates
	 *            the coordinates
	 * @param queryToConvert
	 *            the query to convert
	 * @return the converted query
	 */
	protected abstract O doConvert(IExtendedPlugin<IQuery> plugin, Collection<ILocation> coordinates,
			I queryToConvert);

	/**
	 * Convert the query
	 *
	 * @param queryToConvert the query to convert
	 * @return the converted Query
	 */
	public O convert(I queryToConvert) {
		// A null query converts to null rather than failing, so callers must handle a null result.
		if (queryToConvert == null) {
			return null;
		}
		// Coordinates are resolved against apVersion before conversion, so the converted query
		// refers to locations of that specific pivot version.
		Collection<ILocation> coordinates = ServicesUtil.convert(apVersion, queryToConvert.getCoordinates());

		// The query plugin is looked up on every call, and the concrete query type is then chosen
		// by each subclass in doConvert.
		IExtendedPlugin<IQuery> plugin = Registry.getExtendedPlugin(IQuery.class);
		return doConvert(plugin, coordinates, queryToConvert);
	}
}
