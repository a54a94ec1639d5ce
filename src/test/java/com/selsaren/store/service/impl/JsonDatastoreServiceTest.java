package com.selsaren.store.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaren.fwk.services.BadArgumentException;
import com.selsaren.fwk.services.ConflictException;
import com.selsaren.fwk.services.ForbiddenAccessException;
import com.selsaren.fwk.services.NotFoundException;
import com.selsaren.pivot.json.datastore.JsonDatastoreQuery;
import com.selsaren.pivot.json.datastore.JsonDatastoreQueryResult;
import com.selsaren.pivot.json.datastore.JsonDatastoreUpdate;
import com.selsaren.pivot.json.datastore.JsonStoreDescription;
import com.selsaren.service.store.DatastoreServicePermissions;
import com.selsaren.service.store.IDatastoreServiceConfiguration;
import com.selsaren.service.store.IStoreSecurity;
import com.selsaren.store.IDatastore;
import com.selsaren.store.impl.DatastoreTest;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The jobs of the JSON datastore service, on a datastore made by the datastore builder. */
public class JsonDatastoreServiceTest {

	final IDatastore datastore = DatastoreTest.datastore();

	final JsonDatastoreService service = new JsonDatastoreService(datastore, new IDatastoreServiceConfiguration() {
		public Map<String, Map<String, IParser<?>>> getCustomParsers() { return null; }
		public Map<String, Map<String, IFormatter>> getCustomFormatters() { return null; }
		public Map<DatastoreServicePermissions, Set<String>> getPermissions() {
			Map<DatastoreServicePermissions, Set<String>> m = new EnumMap<>(DatastoreServicePermissions.class);
			for (DatastoreServicePermissions p : DatastoreServicePermissions.values()) {
				m.put(p, Collections.singleton("ROLE_USER"));
			}
			return m;
		}
		public Map<String, IStoreSecurity> getStoresSecurity() {
			return Collections.singletonMap("Desks", new StoreSecurity(Arrays.asList("city"), true, true));
		}
		public long getDefaultQueryTimeout() { return 10000; }
	}, new ISecurityFacade() {
		public ISecurityDetails snapshotSecurityDetails() {
			return new ISecurityDetails() {
				public String getUserName() { return "alice"; }
				public Set<String> getGrantedAuthorities() { return Collections.singleton("ROLE_USER"); }
			};
		}
		public void setSecurityDetails(ISecurityDetails details) {}
		public void clearSecurityDetails() {}
	});

	static JsonDatastoreUpdate update(String branch, List<Object[]> add, List<Map<String, Object>> update, List<Object[]> remove) {
		JsonDatastoreUpdate u = new JsonDatastoreUpdate();
		u.setBranch(branch);
		u.setRowsToAdd(add);
		u.setRowsToUpdate(update);
		u.setRowsToRemove(remove);
		return u;
	}

	static List<Object[]> r(Object[]... rows) {
		return Arrays.asList(rows);
	}

	List<String> rows(JsonDatastoreQueryResult r) {
		List<String> l = new ArrayList<>();
		for (Object[] row : r.getData().getRows()) {
			l.add(Arrays.toString(row));
		}
		return l;
	}

	@Test
	public void testDescribe() {
		assertEquals(Arrays.asList("Desks", "Trades"), service.getStoreNames());
		JsonStoreDescription d = service.getJsonStoreDescription("Trades");
		assertEquals("[id:int[0] KEY_FIELD, desk:String[1] OK, amount:double[2] OK]", Arrays.toString(d.getFieldDescriptions()));
		assertEquals("[name:String[0] KEY_FIELD, city:String[1] FIELD_NOT_EDITABLE]",
				Arrays.toString(service.getJsonStoreDescription("Desks").getFieldDescriptions()));
		assertEquals(Collections.singletonMap("desk", "name"), service.getReferenceDescriptions().get("Trades").get("deskRef").getFieldMappings());
		assertThrows(NotFoundException.class, () -> service.getJsonStoreDescription("None"));
	}

	@Test
	public void testUpdateAndQuery() throws Exception {
		service.updateStore("Desks", update(null, r(new Object[] { "\"A\"", "\"Paris\"" }), null, null));
		service.updateStore("Trades", update(null, r(new Object[] { 1, "\"A\"", "10.5" }, new Object[] { 2, "\"B\"", 3 }), null, null));
		Map<String, Object> change = new java.util.HashMap<>();
		change.put("0", 2);
		change.put("2", "7");
		service.updateStore("Trades", update("b1", r(new Object[] { 3, "\"A\"", 1 }), Arrays.asList(change),
				r(new Object[] { 1 })));

		JsonDatastoreQuery q = new JsonDatastoreQuery();
		q.setConditions(new ObjectMapper().readTree("{\"amount\": {\"$gt\": 2}}"));
		q.setFields(Arrays.asList("id", "deskRef/city"));
		assertEquals(Arrays.asList("[1, Paris]", "[2, null]"), rows(service.queryDatastore("Trades", q)));
		q.setBranch("b1");
		assertEquals(Arrays.asList("[2, null]"), rows(service.queryDatastore("Trades", q)));
		JsonDatastoreQueryResult all = service.queryDatastore("Trades", "b1", 100, null);
		assertEquals(Arrays.asList("[2, B, 7.0]", "[3, A, 1.0]"), rows(all));
		q.setEpoch(2L);
		q.setBranch(null);
		assertEquals(Arrays.asList("[1, Paris]", "[2, null]"), rows(service.queryDatastore("Trades", q)));

		assertThrows(BadArgumentException.class, () -> service.updateStore("Trades", update(null, r(new Object[] { 1, "\"A\"" }), null, null)));
		assertThrows(BadArgumentException.class, () -> service.updateStore("Trades", update(null, r(new Object[] { "x", "\"A\"", 1 }), null, null)));
		assertThrows(NotFoundException.class, () -> service.updateStore("None", update(null, null, null, null)));
		Map<String, Object> city = new java.util.HashMap<>();
		city.put("0", "\"A\"");
		city.put("1", "\"Rome\"");
		assertThrows(ForbiddenAccessException.class, () -> service.updateStore("Desks", update(null, null, Arrays.asList(city), null)));
		JsonDatastoreUpdate stale = update(null, null, null, r(new Object[] { 2 }));
		stale.setExpectedEpochId(1L);
		assertThrows(ConflictException.class, () -> service.updateStore("Trades", stale));
	}

	@Test
	public void testBranches() {
		service.updateStore("Trades", update("b1", r(new Object[] { 1, "\"A\"", 1 }), null, null));
		assertEquals(Arrays.asList("master", "b1"), service.getBranches());
		service.deleteBranch("b1");
		assertEquals(Arrays.asList("master"), service.getBranches());
	}

}
