package com.selsaren.pivot.rest.discovery.impl;

import com.selsaren.jackson.impl.JacksonSerializer;
import com.selsaren.pivot.builder.discovery.impl.JsonDiscoveryBuilder;
import com.selsaren.pivot.json.discovery.JsonDiscovery;
import com.selsaren.pivot.rest.discovery.IDiscoveryRestService;
import com.selsaren.pivot.rest.impl.RestServiceUtils;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.fwk.serialization.SerializerException;

import java.util.Collection;
import java.util.logging.Logger;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * Implementation of the discovery API. Returns a summary of the catalogs
 * of the active pivot manager.
 */
public class DiscoveryRestService implements IDiscoveryRestService {

	/** logger */
	protected static final Logger logger = Logger.getLogger(DiscoveryRestService.class.getName());

	/** The wrapped active pivot manager */
	protected IActivePivotManager manager;

	/**
	 * Construct discovery rest service from the wrapped active pivot manager
	 *
	 * @param manager
	 *            IActivePivotManager
	 */
	public DiscoveryRestService(IActivePivotManager manager) {
		this.manager = manager;
	}

	/**
	 * Return the discovery built from the catalogs of the active pivot manager
	 *
	 * @param headers HttpHeaders
	 * @return the discovery of the catalogs of the active pivot manager
	 */
	@Override
	public Response query(HttpHeaders headers) {
		// The license check runs before any catalog is read, so a request that fails it builds no
		// discovery.
		RestServiceUtils.checkUILicense(headers);
		Collection<ICatalog> catalogs = this.manager.getCatalogs().values();
		final JsonDiscovery jsonDiscovery = new JsonDiscoveryBuilder().withCatalogs(catalogs).build();

		// Ensure the dto can be serialized
		try {
			// Serializing here only proves the object can be turned into JSON before it is
			// returned; the text is used just for the fine log, and a failure becomes an
			// IllegalStateException instead of a partial response.
			logger.fine(JacksonSerializer.serialize(jsonDiscovery));
		} catch (SerializerException e) {
			throw new IllegalStateException("Serialization of core objects should never fail.", e);
		}

		return Response.status(Response.Status.OK).entity(jsonDiscovery).build();
	}
}
