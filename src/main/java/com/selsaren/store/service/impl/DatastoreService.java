/*
 * Serves datastore operations as JSON REST responses. Each method delegates to the injected
 * JsonDatastoreService and wraps its result in a 200 response through the ok helpers. The only
 * other status is a 404, returned when no reference description exists for the requested owner
 * store. Exceptions thrown by the delegate are not caught here.
 */
package com.selsaren.store.service.impl;

import com.selsaren.pivot.json.datastore.JsonDatastoreQuery;
import com.selsaren.pivot.json.datastore.JsonDatastoreQueryResult;
import com.selsaren.pivot.json.datastore.JsonDatastoreReference;
import com.selsaren.pivot.json.datastore.JsonDatastoreUpdate;
import com.selsaren.pivot.json.datastore.JsonStoreDescription;
import com.selsaren.service.store.IDatastoreService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Rest interface of the datastore
 */
@Produces(MediaType.APPLICATION_JSON)
public class DatastoreService implements IDatastoreService {

	/** The Logger */
	protected static final Logger LOGGER = Logger.getLogger(DatastoreService.class.getName());
	/** Datastore service bean */
	protected final JsonDatastoreService datastoreService;

	/**
	 * Constructor.
	 *
	 * @param datastoreService datastore service bean
	 */
	public DatastoreService(JsonDatastoreService datastoreService) {
		this.datastoreService = datastoreService;
	}

	@Override
	public Response getStoresDescription() {
		final Map<String, JsonStoreDescription> result = new HashMap<>();

		// Calls the delegate once per store name to build a name-to-description map. An empty name
		// list yields an empty JSON object.
		for (String storeName : datastoreService.getStoreNames()) {
			result.put(storeName, datastoreService.getJsonStoreDescription(storeName));
		}

		return ok(result);
	}

	@Override
	public Response getStoreNames() {
		final List<String> storeNames = datastoreService.getStoreNames();

		return ok(storeNames);
	}

	@Override
	public Response getStoreDescription(String storeName) {
		final JsonStoreDescription storeDescription = datastoreService.getJsonStoreDescription(storeName);

		return ok(storeDescription);
	}

	@Override
	public Response getReferencesDescription() {
		final Map<String, Map<String, JsonDatastoreReference>> result = datastoreService.getReferenceDescriptions();

		return ok(result);
	}

	@Override
	public Response getReferenceDescription(String ownerStore) {
		// Fetches the reference descriptions of every store, then picks the one keyed by
		// ownerStore. An unknown store gives null, which becomes a 404 instead of an empty 200.
		Map<String, JsonDatastoreReference> datastoreRef = (Map<String, JsonDatastoreReference>) datastoreService.getReferenceDescriptions().get(ownerStore);
		if (datastoreRef != null) {
			return ok(datastoreRef);
		} else {
			return notFound();
		}
	}

	@Override
	public Response getBranches() {
		final List<String> branches = datastoreService.getBranches();

		return ok(branches);
	}

	@Override
	public Response deleteBranch(String branch) {
		datastoreService.deleteBranch(branch);
		// Replies with status 200 and no body. The qualified this is the same instance, so this is
		// the plain ok() helper.
		return DatastoreService.this.ok();
	}

	@Override
	public Response queryDatastore(String storeName, JsonDatastoreQuery jsonQuery) {
		final JsonDatastoreQueryResult result = datastoreService.queryDatastore(storeName, jsonQuery);

		return ok(result);
	}

	@Override
	public Response queryDatastoreGet(String storeName, String branch, int maxItems, String fields) {

		// fields is a comma-separated list: "a,b" becomes [a, b], but "a, b" keeps the space in "
		// b". A null or empty string leaves the list null for the delegate.
		List<String> splittedFields = null;
		if (fields != null && !fields.isEmpty()) {
			splittedFields = Arrays.asList(fields.split(","));
		}
		final JsonDatastoreQueryResult result = datastoreService.queryDatastore(storeName, branch, maxItems, splittedFields);

		return ok(result);
	}

	@Override
	public Response updateStore(String storeName, JsonDatastoreUpdate update) {
		datastoreService.updateStore(storeName, update);
		// Unlike deleteBranch, the body here is the literal string "ok", not an empty response.
		return ok("ok");
	}

	/** Response ok with content */
	protected Response ok(Object content) {
		// Status 200 with content as the entity, serialized as JSON per the class-level @Produces.
		return Response.ok(content).build();
	}

	/** Response ok */
	protected Response ok() {
		// Status 200 with no entity.
		return Response.status(Status.OK).build();
	}

	/** Response not found */
	protected Response notFound() {
		return Response.status(Status.NOT_FOUND).build();
	}
}
