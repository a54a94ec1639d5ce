/*
 * Plugin holding the XMLA properties offered by the server, stored in a TreeMap. The constructor
 * registers the standard entries from XmlaProperties and wraps Catalog in an override carrying the
 * text "Unspecified Catalog". It also adds a ServerName built from the local host name and a
 * read-only ProviderVersion. valueOf tries the keys as given, then retries with the first key
 * upper-cased.
 */
package com.syvirel.biz.xmla.impl;

import com.syvirel.biz.xmla.IXmlaProperty;
import com.syvirel.fwk.types.impl.Plugin;

import java.net.InetAddress;
import java.util.Locale;
import java.util.TreeMap;

public class XmlaPropertyPlugin extends Plugin<IXmlaProperty> {

	private static final long serialVersionUID = 842475751333459567L;

	public XmlaPropertyPlugin() {

		add(XmlaProperties.AxisFormat);
		add(XmlaProperties.BeginRange);

		add(new XmlaPropertyOverride(XmlaProperties.Catalog, "Unspecified Catalog"));

		add(XmlaProperties.Content);
		add(XmlaProperties.DataSourceInfo);
		add(XmlaProperties.DbpropMsmdSubQueries);
		add(XmlaProperties.EndRange);
		add(XmlaProperties.Format);
		add(XmlaProperties.LocaleIdentifier);
		add(XmlaProperties.MdpropMdxDrillFunctions);
		add(XmlaProperties.MdpropMdxNamedSets);
		add(XmlaProperties.MdpropMdxSubqueries);
		add(XmlaProperties.MDXSupport);
		add(XmlaProperties.Password);
		add(XmlaProperties.ProviderName);
		add(XmlaProperties.ProviderVersion);
		add(XmlaProperties.StateSupport);
		add(XmlaProperties.Timeout);
		add(XmlaProperties.UserName);

		String hostName;
		try {
			// The host lookup can throw, for example when the local name does not resolve.
			// ServerName is then built with null instead of a host name, and the constructor still
			// completes.
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			hostName = null;
		}

		// ServerName
		add(new XmlaProperty("ServerName", //
				"This property is equivalent to the OLE DB property, DBPROP_SERVERNAME.", //
				XmlaTypes.String, //
				IXmlaProperty.AccessType.Read, //
				IXmlaProperty.Usage.ExecuteAndDiscover, //
				false, //
				hostName //
		));

		// ProviderVersion
		add(new XmlaProperty("ProviderVersion", //
				"This property is equivalent to the OLE DB property, DBPROP_DBMSVER.", //
				XmlaTypes.String, //
				IXmlaProperty.AccessType.Read, //
				IXmlaProperty.Usage.ExecuteAndDiscover, //
				false, //
				"10.0.2531.0"//
		));

	}

	@Override
	protected void init() {
		// The TreeMap keeps the registered properties in key order, and the init flag marks the
		// map as ready.
		enumeration = new TreeMap<Object, IXmlaProperty>();
		init = true;
	}

	@Override
	public IXmlaProperty valueOf(Object... keys) {
		IXmlaProperty type = super.valueOf(keys);
		if (type == null) {
			// Only the first key is retried. It is upper-cased with Locale.ENGLISH so the result
			// does not depend on the default locale, turning "catalog" into "CATALOG". A key that
			// is already upper case is not looked up a second time.
			String key = keys[0].toString();
			String keyToUpper = key.toUpperCase(Locale.ENGLISH);
			if (!key.equals(keyToUpper))
				return super.valueOf(keyToUpper);
		}
		return type;
	}
}
