package com.selsaren.service.store;

import com.selsaren.pivot.json.datastore.JsonDatastoreQuery;
import com.selsaren.pivot.json.datastore.JsonDatastoreUpdate;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST service of the datastore: describe the stores and references, query and update the
 * stores, list and delete branches.
 *
 */
@Path("/datastore")
@Produces(MediaType.APPLICATION_JSON)
public interface IDatastoreService {

	/** @return the description of each store, by store */
	@GET
	@Path("/discovery/storesFields")
	Response getStoresDescription();

	/** @return the names of the stores */
	@GET
	@Path("/discovery/storeNames")
	Response getStoreNames();

	/** @return the description of a store */
	@GET
	@Path("/discovery/storeFields/{storeName}")
	Response getStoreDescription(@PathParam("storeName") String storeName);

	/** @return the references of each store, by owner store */
	@GET
	@Path("/discovery/references")
	Response getReferencesDescription();

	/** @return the references of an owner store */
	@GET
	@Path("/discovery/references/{ownerStore}")
	Response getReferenceDescription(@PathParam("ownerStore") String ownerStore);

	/** @return the names of the branches */
	@GET
	@Path("/branches")
	Response getBranches();

	/** Deletes a branch */
	@DELETE
	@Path("/branches/{branch}")
	Response deleteBranch(@PathParam("branch") String branch);

	/** @return the result of a query of a store */
	@POST
	@Path("/data/stores/{storeName}")
	@Consumes(MediaType.APPLICATION_JSON)
	Response queryDatastore(@PathParam("storeName") String storeName, JsonDatastoreQuery jsonQuery);

	/**
	 * @param fields the fields returned, separated by commas; all when absent
	 * @return the result of a query of a store
	 */
	@GET
	@Path("/data/stores/{storeName}")
	Response queryDatastoreGet(@PathParam("storeName") String storeName, @QueryParam("branch") String branch,
			@QueryParam("maxItems") @DefaultValue("100") int maxItems, @QueryParam("fields") String fields);

	/** Updates a store */
	@POST
	@Path("/data/stores/{storeName}/update")
	@Consumes(MediaType.APPLICATION_JSON)
	Response updateStore(@PathParam("storeName") String storeName, JsonDatastoreUpdate update);

}
