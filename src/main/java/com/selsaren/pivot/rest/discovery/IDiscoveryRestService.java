package com.selsaren.pivot.rest.discovery;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST service telling what the server holds: its catalogs, their cubes with their dimensions,
 * hierarchies, levels, measures, measure groups, KPIs, named sets, default members and context
 * values, and the properties of the context values a client may set.
 */
@Path("/discovery")
public interface IDiscoveryRestService {

	/**
	 * @param headers the headers of the request (a client that says it is the UI is checked
	 *        against the licence)
	 * @return the discovery, as JSON
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	Response query(@Context HttpHeaders headers);
}
