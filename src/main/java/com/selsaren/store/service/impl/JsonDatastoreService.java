package com.selsaren.store.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.fwk.services.BadArgumentException;
import com.selsaren.fwk.services.ConflictException;
import com.selsaren.fwk.services.ForbiddenAccessException;
import com.selsaren.fwk.services.InternalServiceException;
import com.selsaren.fwk.services.NotFoundException;
import com.selsaren.fwk.services.ServiceException;
import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.pivot.json.JsonTabularData;
import com.selsaren.pivot.json.JsonTabularHeader;
import com.selsaren.pivot.json.datastore.JsonDatastoreFieldDescription;
import com.selsaren.pivot.json.datastore.JsonDatastoreFieldEditability;
import com.selsaren.pivot.json.datastore.JsonDatastoreQuery;
import com.selsaren.pivot.json.datastore.JsonDatastoreQueryResult;
import com.selsaren.pivot.json.datastore.JsonDatastoreReference;
import com.selsaren.pivot.json.datastore.JsonDatastoreUpdate;
import com.selsaren.pivot.json.datastore.JsonStoreDescription;
import com.selsaren.service.store.DatastoreServicePermissions;
import com.selsaren.service.store.IDatastoreServiceConfiguration;
import com.selsaren.service.store.IStoreSecurity;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.Types;
import com.selsaren.store.impl.DatastoreUpdateWhere;
import com.selsaren.store.query.IDictionaryCursor;
import com.selsaren.store.query.IQueryRunner;
import com.selsaren.store.query.impl.DatastoreQueryHelper;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.impl.Selection;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.store.transaction.impl.TransactionManagerUtil;
import com.selsaren.trove.impl.QIntSet;
import com.selsaren.vector.IVector;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.format.impl.DateTimestampParser;
import com.syvirel.fwk.ordering.impl.CustomComparator;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;

import gnu.trove.TCollections;
import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service used to interact with a datastore, with the necessary method to perform the REST web services.
 * <p>
 * Operations toward this class should be made within an authenticated security context. See {@link ISecurityFacade}.
 *
 */
public class JsonDatastoreService {

	protected static final Logger LOGGER = Logger.getLogger(JsonDatastoreService.class.getName());

	protected static final Comparator<String> BRANCH_COMPARATOR = new CustomComparator(Collections.singletonList(IEpoch.MASTER_BRANCH_NAME), null);

	/** Datastore being used */
	protected final IDatastore datastore;

	/** Datastore configuration */
	protected final IDatastoreServiceConfiguration serviceConfig;

	/**
	 * Precomputed metadata used in the service.
	 */
	protected final Map<String, DatastoreServiceStoreMetadata> metadata;

	/** Description of all the references in the datastore. */
	protected final Map<String, Map<String, JsonDatastoreReference>> referencesMetadata;

	protected final ISecurityFacade securityFacade;

	/**
	 * CTOR
	 *
	 * @param datastore {@link IDatastore} to be queried by this service.
	 * @param datastoreRestConfiguration the configuration of the datastore REST API
	 */
	public JsonDatastoreService(IDatastore datastore, IDatastoreServiceConfiguration datastoreRestConfiguration) {
		// Takes the security facade from the registry; the three-argument constructor refuses a
		// null one.
		this(datastore, datastoreRestConfiguration, Registry.create(ISecurityFacade.class));
	}

	/**
	 * CTOR
	 *
	 * @param datastore             {@link IDatastore} to be queried by this service.
	 * @param datastoreRestConfiguration the configuration of the datastore REST API
	 * @param securityFacade        the security facade abstraction used to guard sensitive operations.
	 */
	public JsonDatastoreService(IDatastore datastore, IDatastoreServiceConfiguration datastoreRestConfiguration, ISecurityFacade securityFacade) {
		// serviceConfig is set before the metadata is built, because buildMetadata reads it for
		// store security, parsers and formatters. It may be null, and every reader of it checks
		// for that.
		this.datastore = datastore;
		this.serviceConfig = datastoreRestConfiguration;
		if (securityFacade == null) {
			throw new IllegalArgumentException("Missing a security facade");
		}
		this.securityFacade = securityFacade;
		// Metadata and references are computed once, here; schema changes made later are not seen
		// by this service.
		this.metadata = buildMetadata();
		this.referencesMetadata = buildReferencesMetadata();
	}

	/**
	 * Precomputes, per store, the name-to-index map, editability, field descriptions, parsers and
	 * formatters that every query and update relies on.
	 */
	protected Map<String, DatastoreServiceStoreMetadata> buildMetadata() {
		Map<String, DatastoreServiceStoreMetadata> metadata = new HashMap<>();
		for (String store : getStoreNames()) {
			IStoreMetadata storeMetadata = datastore.getSchemaMetadata().getStoreMetadata(store);

			IStoreSecurity storeSecurity = getStoreSecurity(store);
			boolean isStoreEditable, isAddingNewRecordsAllowed;
			// A store with no security entry is fully editable and accepts new records.
			if (storeSecurity != null) {
				isStoreEditable = storeSecurity.isEditable();
				isAddingNewRecordsAllowed = storeSecurity.isAddingNewRecordsAllowed();
			} else {
				// By default, new records can be added and edition is allowed
				isStoreEditable = true;
				isAddingNewRecordsAllowed = true;
			}
			
			IByteRecordFormat recordFormat = storeMetadata.getStoreFormat().getRecordFormat();
			int fieldCount = recordFormat.getFieldCount();

			JsonDatastoreFieldEditability[] fieldsEditability = new JsonDatastoreFieldEditability[fieldCount];
			// Editability starts at OK and the steps below lower it. Later steps win: first the
			// fields forbidden by security, then the key fields.
			Arrays.fill(fieldsEditability, JsonDatastoreFieldEditability.OK);
			TObjectIntHashMap map = new TObjectIntHashMap(fieldCount);

			Map<String, String> fieldNamesToType = getFieldTypesMap(store);
			List<String> notEditableFields = storeSecurity != null && storeSecurity.getNotEditableFields() != null
					? storeSecurity.getNotEditableFields() : Collections.emptyList();

			Map<String, IParser<?>> storeParsers = null;
			if (serviceConfig != null && serviceConfig.getCustomParsers() != null) {
				storeParsers = serviceConfig.getCustomParsers().get(store);
			}
			if (storeParsers == null) {
				storeParsers = Collections.emptyMap();
			}

			JsonDatastoreFieldDescription[] fieldsDescription = new JsonDatastoreFieldDescription[fieldCount];
			for (int i = 0; i < fieldCount; i++) {
				JsonDatastoreFieldDescription fieldDescription = new JsonDatastoreFieldDescription();
				String fieldName = recordFormat.getFieldName(i);
				fieldDescription.setName(fieldName);
				// A declared content class gives the type name; otherwise the type code is turned
				// into its name.
				if (recordFormat.getContentClass(i) != null) {
					fieldDescription.setType(recordFormat.getContentClass(i).getSimpleName());
				} else {
					fieldDescription.setType(Types.getTypeString(recordFormat.getType(i)));
				}
				fieldDescription.setIndex(i);
				fieldDescription.setDefaultValue(recordFormat.getDefault(i));

				map.put(fieldName, i);

				// The field is marked in both the description and the array; createUpdateWheres
				// only checks the array.
				if (notEditableFields.contains(fieldName)) {
					fieldDescription.setEditability(JsonDatastoreFieldEditability.FIELD_NOT_EDITABLE);
					fieldsEditability[i] = JsonDatastoreFieldEditability.FIELD_NOT_EDITABLE;

					if (LOGGER.isLoggable(Level.INFO)) {
						LOGGER.info("Field " + fieldName + " in store " + store + " is not editable by security");
					}
				}
				
				// Object fields need a custom parser to be editable. This changes only the
				// description: the array keeps its value, and no default parser is given below, so
				// an update on such a field finds no parser.
				if (fieldDescription.getType().equals(Types.getTypeClass(Types.TYPE_OBJECT).getSimpleName())
						&& null == storeParsers.get(fieldName)) {
					fieldDescription.setEditability(JsonDatastoreFieldEditability.MISSING_PARSER);

					if (LOGGER.isLoggable(Level.INFO)) {
						LOGGER.info("Field " + fieldName + " in store " + store
								+ " is not editable because it is of type object, and no custom parser has been defined for it");
					}
				} else if (fieldsEditability[i] != JsonDatastoreFieldEditability.FIELD_NOT_EDITABLE) {
					fieldDescription.setEditability(JsonDatastoreFieldEditability.OK);
				}

				fieldsDescription[i] = fieldDescription;
			}

			// Applied last, so a key field always reports KEY_FIELD, whatever security or the
			// parser check decided.
			int[] storeKeyFields = storeMetadata.getStoreFormat().getKeyFields();
			for (int keyFieldIndex : storeKeyFields) {
				// Prevent key fields from being edited
				fieldsEditability[keyFieldIndex] = JsonDatastoreFieldEditability.KEY_FIELD;
				fieldsDescription[keyFieldIndex].setEditability(JsonDatastoreFieldEditability.KEY_FIELD);
			}

			IParser<?>[] parsers = new IParser[fieldCount];
			IFormatter[] formatters = new IFormatter[fieldCount];

			// First defines plugin-specified parsers
			Map<String, String> parserPlugins = storeMetadata.getParserPlugins();
			// Plugin parsers are set first so that custom parsers, set next, replace them on the
			// same field.
			for (Map.Entry<String, String> entry : parserPlugins.entrySet()) {
				if (fieldsDescription[map.get(entry.getKey())].getType().equals("Date")) {
					// Date fields use the timestamp parser instead of the plugin-defined one
					parsers[map.get(entry.getKey())] = new DateTimestampParser();
				} else {
					parsers[map.get(entry.getKey())] = Registry.getPlugin(IParser.class).valueOf(entry.getValue());
				}
			}

			// Then defines user-specified parsers (which could have been already defined by plugins)
			if (serviceConfig != null && serviceConfig.getCustomParsers() != null) {
				Map<String, IParser<?>> customParsers = serviceConfig.getCustomParsers().get(store);
				if (customParsers != null) {
					for (Map.Entry<String, IParser<?>> entry : customParsers.entrySet()) {
						parsers[map.get(entry.getKey())] = entry.getValue();
					}
				}
			}

			// Then adds the default parser for all other fields
			for (int i = 0; i < parsers.length; i++) {
				// Fields still without a parser get the default one. Fields flagged MISSING_PARSER
				// keep a null parser.
				if (parsers[i] == null
						&& fieldsDescription[i].getEditability() != JsonDatastoreFieldEditability.MISSING_PARSER) {
					parsers[i] = new JsonFieldParser(recordFormat.getContentClass(i));
				}
			}

			// Formatters are optional; a field with none is returned as read, apart from the
			// vector conversion in formatRow.
			if (serviceConfig != null && serviceConfig.getCustomFormatters() != null) {
				Map<String, IFormatter> formattersMap = serviceConfig.getCustomFormatters().get(store);
				if (formattersMap != null) {
					for (Map.Entry<String, IFormatter> entry : formattersMap.entrySet()) {
						formatters[map.get(entry.getKey())] = entry.getValue();
					}
				}
			}

			// The name-to-index map is made read-only because every request shares it.
			DatastoreServiceStoreMetadata prefetchedStoreMetadata = new DatastoreServiceStoreMetadata(
					TCollections.unmodifiableMap(map), fieldNamesToType, fieldsEditability, fieldsDescription,
					storeKeyFields, parsers, formatters, isStoreEditable, isAddingNewRecordsAllowed);

			metadata.put(store, prefetchedStoreMetadata);
		}
		return Collections.unmodifiableMap(metadata);
	}

	/**
	 * @return the list of store names in alphabetical order
	 */
	public List<String> getStoreNames() {
		// Copied before sorting, so the schema's collection is left untouched.
		List<String> stores = new ArrayList<>(datastore.getSchemaMetadata().getStoreNames());
		Collections.sort(stores);
		return stores;
	}

	/**
	 * Get the description of a store, through JSON-serializable objects.
	 *
	 * @param storeName the store name for which to get the description
	 * @return the store description as a JSON object (for REST end points)
	 */
	protected JsonStoreDescription getJsonStoreDescription(String storeName) throws NotFoundException {
		// Unknown stores are reported as not found.
		DatastoreServiceStoreMetadata prefetchedMetadata = metadata.get(storeName);
		if (prefetchedMetadata == null) {
			throw new NotFoundException(storeName);
		}

		JsonStoreDescription storeDescription = new JsonStoreDescription();

		storeDescription.setFieldDescriptions(prefetchedMetadata.getFieldsDescription());
		storeDescription.setKeyFields(prefetchedMetadata.getKeyFieldsIndexes());
		storeDescription.setSupportNewRecords(prefetchedMetadata.isAddingNewRecordsAllowed());
		storeDescription.setEditable(prefetchedMetadata.isStoreEditable());

		return storeDescription;
	}

	/**
	 * @return the description of all the references in the datastore
	 */
	public Map<String, Map<String, JsonDatastoreReference>> getReferenceDescriptions() {
		return referencesMetadata;
	}

	protected Map<String, Map<String, JsonDatastoreReference>> buildReferencesMetadata() {
		Map<String, Map<String, JsonDatastoreReference>> result = new HashMap<>();

		// Only single edges are described. They are grouped by owner store, then by reference
		// name.
		Collection<IReferenceMetadata> references = datastore.getSchemaMetadata().getStoreGraph().getSingleEdges();

		for (IReferenceMetadata ref : references) {
			String ownerStore = ref.getOwnerStoreMetadata().getName();

			Map<String, JsonDatastoreReference> refEntry = result.get(ownerStore);
			if (refEntry == null) {
				refEntry = new HashMap<>();
				result.put(ownerStore, refEntry);
			}

			// If a reference name appears twice for one owner store, the last description is kept.
			refEntry.put(ref.getName(), getReferenceDescription(ref));
		}

		return Collections.unmodifiableMap(result);
	}

	protected JsonDatastoreReference getReferenceDescription(IReferenceMetadata ref) {

		Map<String, String> fieldMappings = new HashMap<>();

		// get all the described field mappings on this reference
		IStoreMetadata ownerStoreMetadata = ref.getOwnerStoreMetadata();
		IStoreMetadata targetStoreMetadata = ref.getTargetStoreMetadata();

		int[] ownerFieldIndexes = ref.getOwnerFields();
		int[] targetFieldIndexes = ref.getTargetFields();
		// Owner and target arrays are read in parallel. E.g. owner [2, 5] with target [0, 1] maps
		// the names of owner fields 2 and 5 to those of target fields 0 and 1.
		for (int i = 0; i < ownerFieldIndexes.length; ++i) {
			fieldMappings.put(getFieldNameFromIndex(ownerStoreMetadata, ownerFieldIndexes[i]),
					getFieldNameFromIndex(targetStoreMetadata, targetFieldIndexes[i]));
		}

		JsonDatastoreReference datastoreRef = new JsonDatastoreReference();
		datastoreRef.setTargetStore(targetStoreMetadata.getName());
		datastoreRef.setFieldMappings(Collections.unmodifiableMap(fieldMappings));

		return datastoreRef;
	}

	/**
	 * Query a datastore store.
	 *
	 * @param storeName  the name of the store to query
	 * @param branch     the branch to query, if null, use master
	 * @param maxResults the maximum number of results
	 * @param fields     the list of fields to return
	 * @return the result of the query
	 */
	public JsonDatastoreQueryResult queryDatastore(String storeName, String branch, int maxResults, List<String> fields) {

		JsonDatastoreQuery jsonQuery = new JsonDatastoreQuery();

		// A null branch means master.
		if (branch == null) {
			branch = IEpoch.MASTER_BRANCH_NAME;
		}
		jsonQuery.setBranch(branch);
		jsonQuery.setMaxResults(maxResults);
		jsonQuery.setFields(fields);

		return queryDatastore(storeName, jsonQuery);
	}

	/**
	 * Query a datastore store.
	 *
	 * @param storeName the name of the store to query
	 * @param jsonQuery the JSON representation of the {@link IQueryRunner datastore query}
	 * @return the result of the query
	 * @see JsonDatastoreQuery
	 */
	public JsonDatastoreQueryResult queryDatastore(String storeName, JsonDatastoreQuery jsonQuery) {
		JsonNode condition = jsonQuery.getConditions();
		List<String> fields = jsonQuery.getFields();
		long timeout = jsonQuery.getTimeout();

		// A null epoch, or -1, reads the head of the branch.
		IDatastoreVersion datastoreVersion = getDatastoreVersion(jsonQuery.getBranch(), jsonQuery.getEpoch());

		IQueryRunner.IHasStore hasStore = datastoreVersion.getQueryManager().forStore(storeName);
		IQueryRunner.IHasCondition hasCondition;

		Map<String, String> fieldNamesToType = metadata.get(storeName).getFieldNamesToType();

		// Without a condition, every record is read, up to the result limit.
		if (condition != null) {
			ICondition convertedCondition = new JsonConditionCompiler(fieldNamesToType, this.metadata.get(storeName)).convertCondition(condition, null);
			hasCondition = hasStore.withCondition(convertedCondition);
		} else {
			hasCondition = hasStore.withoutCondition();
		}

		hasCondition.withResultsLimit(jsonQuery.getMaxResults());

		// Without a field list, all fields of the store are returned, in store order.
		if (fields == null) {
			fields = getFieldNames(storeName, false);
		}

		IQueryRunner.IHasRunnableQuery hasRunnableQuery = hasCondition.selecting(fields);

		// A negative timeout means none was asked for: the configured default is used, or 30000 ms
		// when there is no configuration.
		if (timeout >= 0) {
			hasRunnableQuery.withTimeout(timeout, TimeUnit.MILLISECONDS);
		} else {
			hasRunnableQuery.withTimeout(serviceConfig != null ? serviceConfig.getDefaultQueryTimeout() : 30000L, TimeUnit.MILLISECONDS);
		}

		IDictionaryCursor cursor = hasRunnableQuery.run();

		List<Object[]> tuples = new ArrayList<>();
		JsonTabularData data = new JsonTabularData();
		List<JsonTabularHeader> headers = new ArrayList<>();

		DatastoreServiceStoreMetadata storeMetadata = this.metadata.get(storeName);
		int fieldsSize = fields.size();
		List<String> types = new ArrayList<>(fieldsSize);
		for (int i = 0; i < fieldsSize; i++) {
		    int index = storeMetadata.fieldNamesToIndexes.get(fields.get(i));
		    types.add(storeMetadata.fieldsDescription[index].getType());
		}
			
		IRecordFormat recordFormat = cursor.getRecordFormat();
		while (cursor.next()) {
			// Each tuple is sized to the selected fields, in the order they were asked for.
			Object[] tuple = new Object[fieldsSize];

			cursor.getRecord().transfer(tuple);

			// Formatting replaces values in place, so it must come after the transfer.
			formatRow(storeMetadata, recordFormat, tuple);

			tuples.add(tuple);
		}

		for (int i = 0; i < fieldsSize; i++) {
			JsonTabularHeader header = new JsonTabularHeader();
			header.setName(fields.get(i));
			// Header types are looked up by field name in the map of all fields and types.
			header.setType(fieldNamesToType.get(fields.get(i)));
			headers.add(header);
		}

		data.setHeaders(headers);
		data.setRows(tuples);

		JsonDatastoreQueryResult result = new JsonDatastoreQueryResult();
		result.setData(data);
		// The epoch that was read is returned with the data; updateTransaction compares an
		// expected epoch against the head epoch of the branch.
		result.setEpoch(datastoreVersion.getEpochId());

		return result;
	}

	/**
	 * Get list of names of branches
	 *
	 * @return list of branches names
	 */
	public List<String> getBranches() {
		String[] branches = datastore.getBranches().toArray(new String[0]);
		// The master branch comes first
		Arrays.sort(branches, BRANCH_COMPARATOR);
		return Arrays.asList(branches);
	}

	/**
	 * Delete the branch from datastore.
	 *
	 * @param branch name of the branch which has to be deleted
	 */
	public void deleteBranch(String branch) {
		// Checked before the branch is released, so without the permission nothing is done.
		checkPermission(getCurrentDetails(), DatastoreServicePermissions.DELETE_BRANCHES);

		datastore.getEpochManager().releaseBranch(branch);
	}

	/**
	 * Update a store according the provided list of records to remove, update and add.
	 *
	 * @param storeName            the name of the store
	 * @param update				structure embedding the records to remove, update and add. Null lists are ignored
	 * @throws ForbiddenAccessException if one of the fields to update is not authorized, as defined by the security
	 * @throws NotFoundException        if the store does not exists
	 */
	public void updateStore(String storeName, JsonDatastoreUpdate update)
			throws ForbiddenAccessException, NotFoundException {
		// Checked against the schema, not the precomputed metadata.
		IStoreMetadata storeMetadata = datastore.getSchemaMetadata().getStoreMetadata(storeName);
		if (storeMetadata == null) {
			throw new NotFoundException("Store " + storeName + " does not exist");
		}

		String branch = update.getBranch();
		if (branch == null) {
			branch = IEpoch.MASTER_BRANCH_NAME;
		}

		// Writing to master and writing to other branches are separate permissions.
		if (branch.equals(IEpoch.MASTER_BRANCH_NAME)) {
			checkPermission(getCurrentDetails(), DatastoreServicePermissions.WRITE_MASTER);
		} else {
			checkPermission(getCurrentDetails(), DatastoreServicePermissions.WRITE_BRANCHES);
		}

		// Throws before any row is parsed when the store is not editable, or when it refuses new
		// rows and some are sent.
		IStoreSecurity storeSecurity = checkStoreSecurity(storeName, update);

		// All rows are parsed before the transaction starts, so invalid input fails without
		// opening one.
		List<Object[]> parsedRowsToRemove = parseRows(storeName, update.getRowsToRemove(), false);
		// Update record
		List<DatastoreUpdateWhere> rowsToUpdate = createUpdateWheres(storeName, update.getRowsToUpdate(), storeSecurity);
		List<Object[]> parsedRowsToAdd = parseRows(storeName, update.getRowsToAdd(), true);

		updateTransaction(storeName, parsedRowsToRemove, rowsToUpdate, parsedRowsToAdd, update.getExpectedEpochId(), branch);
	}

	/**
	 * Return a map containing the name of the fields as key, and their corresponding type as value
	 *
	 * @param storeName the store to get the fields and their types
	 * @return map of fields and types
	 */
	protected Map<String, String> getFieldTypesMap(String storeName) {

		return DatastoreQueryHelper.getAllFieldsAndTypes(this.datastore.getSchemaMetadata().getStoreGraph(),
				storeName);
	}

	/**
	 * Parse the list of records according to the given store and mode.
	 *
	 * @param storeName the name of the store
	 * @param rows      the list of records to parse
	 * @param add       true if records to add or false if records to delete
	 * @return the parsed list of records
	 * @throws BadArgumentException     if invalid records are provided
	 * @throws InternalServiceException if an error occurred
	 */
	protected List<Object[]> parseRows(String storeName, List<Object[]> rows, boolean add)
			throws BadArgumentException, InternalServiceException {

		// Null or empty lists are ignored: nothing is removed or added.
		if (rows == null || rows.isEmpty()) {
			return Collections.emptyList();
		}

		IParser<?>[] parsers = this.metadata.get(storeName).getParsers();

		// get store fields & types
		List<String> fieldNames = getFieldNames(storeName, !add);

		// Rows to add carry every field. Rows to remove carry only the key fields, in key order.
		int expectedFieldCount = fieldNames.size();
		List<Object[]> parsedRows = new ArrayList<>(rows.size());

		// parse each row, based on its field types
		try {

			for (Object[] row : rows) {

				if (row.length != expectedFieldCount) {
					throw add ?
							new BadArgumentException("Found a row to add that does not have the expected size of " + expectedFieldCount + ". Row received: " + Arrays.deepToString(row))
							: new BadArgumentException("Found a row to delete that does not have the expected size of " + expectedFieldCount + ". Only key fields should be provided. Row received: " + Arrays.deepToString(row));
				}

				Object[] parsedRow = new Object[row.length];

				int[] keyFileds = this.metadata.get(storeName).getKeyFieldsIndexes();
				for (int i = 0; i < row.length; i++) {
					// For removals, position i holds key field i, so it uses the parser of store
					// field keyFields[i]. E.g. with key fields [3, 0], row[0] is parsed as field 3
					// and row[1] as field 0.
					int coord = add ? i : keyFileds[i];
					// Every cell is parsed from its string form; a null cell fails and is reported
					// as a bad argument.
					parsedRow[i] = parsers[coord].parse(row[i].toString());
				}

				parsedRows.add(parsedRow);
			}

		} catch (Exception e) {

			// Service exceptions pass through unchanged; any other failure becomes a
			// BadArgumentException that keeps it as cause.
			if (!(e instanceof ServiceException)) {
				e = new BadArgumentException(add ? "Invalid records to add" : "Invalid records to remove",
						e);
			}
			throw (ServiceException) e;
		}

		return parsedRows;
	}

	/**
	 * Return a valid datastore version. If the epoch is absent, the HEAD of the given branch will be returned. If the
	 * epoch is present, a valid epoch with this exact epochId on the given branch will be returned if found, otherwise
	 * throws an exception. If the branch is unknown, the HEAD of the datastore is returned.
	 *
	 * @param branch the name of the branch
	 * @param epoch  the epochId
	 * @return a valid {@link IDatastoreVersion}
	 * @throws BadArgumentException a bad argument exception is thrown if the exact epoch is not found.
	 */
	protected IDatastoreVersion getDatastoreVersion(String branch, Long epoch) {
		if (branch == null) {
			branch = IEpoch.MASTER_BRANCH_NAME;
		}

		IDatastoreVersion datastoreVersion;
		try {
			// Only an explicit epoch other than -1 selects a past version.
			if (epoch != null && epoch != -1) {
				try {
					datastoreVersion = datastore.getVersion(branch, epoch);
				} catch (AbandonedEpochException e) {
					throw new BadArgumentException("There is no epoch" + epoch + " on branch " + branch, e);
				}
				// A version whose epoch differs from the one asked for is refused.
				if (datastoreVersion.getEpochId() != epoch) {
					throw new BadArgumentException(branch, new AbandonedEpochException("datastore",
							"EXC_NO_VERSION_WITH_EXACT_EPOCH", epoch, datastoreVersion.getEpochId()));
				}

			} else if (epoch != null && epoch != -1) {
				datastoreVersion = datastore.getHead();
			} else {
				datastoreVersion = datastore.getHead(branch);
			}

		} catch (UnknownBranchException e) {
			datastoreVersion = datastore.getHead();
		}

		return datastoreVersion;
	}

	/**
	 * Create a list of {@link DatastoreUpdateWhere}
	 *
	 * @param storeName    name of the store to update
	 * @param rows         list of updates, keys are field index and values are string
	 * @param storeSecurity store security
	 * @return list of {@link DatastoreUpdateWhere}
	 * @throws ForbiddenAccessException if one of the given fields is not editable
	 * @throws InternalServiceException if a given field has no parser
	 * @throws BadArgumentException     if invalid request format
	 */
	protected List<DatastoreUpdateWhere> createUpdateWheres(String storeName, List<Map<String, Object>> rows,
	                                                        IStoreSecurity storeSecurity) {
		if (rows == null || rows.isEmpty()) {
			return Collections.emptyList();
		}

		final DatastoreServiceStoreMetadata storeMetadata = metadata.get(storeName);
		final String[] storeFields = getFields(storeName);
		final QIntSet set = new QIntSet(storeMetadata.getKeyFieldsIndexes(), -1);
		final IParser<?>[] parsers = this.metadata.get(storeName).getParsers();
		final List<DatastoreUpdateWhere> updates = new ArrayList<>(rows.size());

		// Each row is composed of key fields and updated fields
		for (Map<String, Object> row : rows) {

			// Selected fields
			String[] selectedFields = new String[row.size()];
			// Row keys are store field indexes written as decimal strings, e.g. "0" for the first
			// field.
			int selectedFieldIndex = 0;
			for (String index : row.keySet()) {
				// selectedFields follows the iteration order of the row's keys; the selection
				// built below uses that order.
				selectedFields[selectedFieldIndex++] = storeFields[Integer.parseInt(index)];
			}
			// Check that updated fields are editable
			selectedFieldIndex = 0;
			for (String index : row.keySet()) {
				// Only fields forbidden by security are refused. Key fields pass because they
				// become conditions, not written values.
				if (storeMetadata.getFieldsEditability()[Integer.parseInt(index)] == JsonDatastoreFieldEditability.FIELD_NOT_EDITABLE) {
					throw new ForbiddenAccessException("Field " + selectedFields[selectedFieldIndex] + " is not editable in store " + storeName);
				}
				selectedFieldIndex++;
			}

			Set<ICondition> keyConditions = new HashSet<>();
			TIntObjectMap<Object> values = new TIntObjectHashMap<>(storeFields.length);
			try {
				// Parsed fields
				for (Map.Entry<String, Object> entry : row.entrySet()) {
					int fieldIndex = Integer.parseInt(entry.getKey());
					String fieldName = storeFields[fieldIndex];
					IParser<?> parser = parsers[fieldIndex];
					Object value = entry.getValue();
					// Fields flagged MISSING_PARSER have no parser and fail here.
					if (parser == null) {
						throw new InternalServiceException("No parser defined for field " + fieldName);
					}
					value = parser.parse(value.toString());

					// Key fields select the record through an equality; the other fields are the
					// values written.
					if (set.contains(fieldIndex)) {
						keyConditions.add(BaseConditions.Equal(fieldName, value));
					} else {
						values.put(fieldIndex, value);
					}
				}
			} catch (Exception e) {
				if (!(e instanceof ServiceException)) {
					e = new BadArgumentException("Invalid records to update", e);
				}
				throw (ServiceException) e;
			}

			ISelection selection = new Selection(storeName, selectedFields);
			// The key conditions are combined, so a row matches only records equal on every key
			// field it gives.
			ICondition condition = BaseConditions.And(keyConditions);
			ITransactionManager.IUpdateWhereProcedure updateWhereProcedure = new UpdateRecordProcedure(values);

			DatastoreUpdateWhere update = new DatastoreUpdateWhere(selection, condition, updateWhereProcedure);

			updates.add(update);
		}
		return updates;
	}

	/**
	 * Will format values according declared formatters (if applicable)
	 *
	 * @param metadata     the store's metadata
	 * @param recordFormat the record format
	 * @param row          the fetched row
	 */
	protected void formatRow(DatastoreServiceStoreMetadata metadata, IRecordFormat recordFormat, Object[] row) {

		IFormatter[] formatters = metadata.getFormatters();
		TObjectIntMap<String> fieldNameToIndexes = metadata.getFieldNamesToIndexes();

		for (int i = 0; i < recordFormat.getFieldCount(); i++) {
			// Row positions follow the cursor's format; the formatter is looked up by field name
			// in store order.
			int index = fieldNameToIndexes.get(recordFormat.getFieldName(i));
			// A formatter takes precedence over the vector conversion.
			if (formatters[index] != null) {
				row[i] = formatters[index].format(row[i]);
			} else if (row[i] instanceof IVector) {
				// Handle vector serialization here
				row[i] = ((IVector) row[i]).toArray();
			}
		}

	}

	/**
	 * Create a new map that references the index of each field in the provided list among all the fields in the store
	 *
	 * @param storeName the name of the store
	 * @param fields    the fields for which we want to have the mapping field => index
	 * @return the mapping
	 */
	protected TObjectIntHashMap<String> getFieldIndexMapping(String storeName, List<String> fields) {

		TObjectIntHashMap<String> map = new TObjectIntHashMap<>(fields.size());

		IByteRecordFormat storeFormat = this.datastore.getSchemaMetadata().getStoreMetadata(storeName).getStoreFormat()
				.getRecordFormat();
		int j = 0;
		// Indexes count only the kept fields and follow store order, not the order of the fields
		// list. E.g. store fields a, b, c with fields [c, a] give a=0 and c=1.
		for (int i = 0; i < storeFormat.getFieldCount(); i++) {
			String field = storeFormat.getFieldName(i);
			if (fields.contains(field)) {
				map.put(field, j++);
			}
		}

		return map;
	}

	private String getFieldNameFromIndex(IStoreMetadata metadata, int fieldIndex) {
		return metadata.getStoreFormat().getRecordFormat().getFieldName(fieldIndex);
	}

	protected List<String> getFieldNames(String storeName, boolean onlyKeyFields) {
		List<String> fieldNames = new LinkedList<>();

		IStoreFormat storeFormat = this.datastore.getSchemaMetadata().getStoreMetadata(storeName).getStoreFormat();
		IByteRecordFormat recordFormat = storeFormat.getRecordFormat();

		// Key field names come in key order; otherwise every field is listed in store order.
		if (onlyKeyFields) {
			int[] keyFields = storeFormat.getKeyFields();
			for (int keyFieldIndex : keyFields) {
				fieldNames.add(recordFormat.getFieldName(keyFieldIndex));
			}
		} else {
			for (int i = 0; i < recordFormat.getFieldCount(); i++) {
				fieldNames.add(recordFormat.getFieldName(i));
			}
		}
		return fieldNames;
	}

	protected String[] getFields(String storeName) {
		IByteRecordFormat recordFormat = this.datastore.getSchemaMetadata().getStoreMetadata(storeName).getStoreFormat()
				.getRecordFormat();

		String[] fields = new String[recordFormat.getFieldCount()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = recordFormat.getFieldName(i);
		}

		return fields;
	}

	protected void updateTransaction(String storeName, List<Object[]> keysToRemove, List<DatastoreUpdateWhere> updates,
	                                 List<Object[]> rowsToAdd, Long expectedEpoch, String branch) {
		// A first check fails before any transaction is started. A null, zero or negative expected
		// epoch skips it.
		if (expectedEpoch != null && expectedEpoch > 0) {
			checkEpoch(expectedEpoch, branch);
		}

		ITransactionManager transactionManager = this.datastore.getTransactionManager();

		try {
			// The transaction covers only the updated store.
			TransactionManagerUtil.startTransaction(transactionManager, branch, new String[]{storeName});
		} catch (Exception te) {
			throw new InternalServiceException(
					"An error occured when starting a new transaction to update data in store " + storeName
							+ " on branch " + branch);
		}

		try {
			// Checked again once the transaction has started, so a commit made between the first
			// check and the start is caught.
			if (expectedEpoch != null && expectedEpoch > 0) {
				checkEpoch(expectedEpoch, branch);
			}
		} catch (RuntimeException e) {
			// The transaction is rolled back before the error is passed on. If the rollback fails
			// as well, both are reported in an InternalServiceException.
			try {
				transactionManager.rollbackTransaction();
			} catch (DatastoreTransactionException e1) {
				e.addSuppressed(e1);
				throw new InternalServiceException(e);
			}
			throw e;
		}

		try {
			// Within one transaction, removals run first, then updates, then additions.
			if (!keysToRemove.isEmpty()) {
				transactionManager.removeAll(storeName, keysToRemove);
			}

			if (!updates.isEmpty()) {
				for (DatastoreUpdateWhere update : updates) {
					transactionManager.updateWhere(update.getSelection(), update.getConditions(),
							update.getUpdateWhereProcedure());
				}
			}

			if (!rowsToAdd.isEmpty()) {
				transactionManager.addAll(storeName, rowsToAdd);
			}

			transactionManager.commitTransaction();
		} catch (Exception e) {
			// Any failure, the commit included, rolls back and is reported as an
			// InternalServiceException; a failed rollback is added as suppressed.
			String msg = "An error occured when updating data in store " + storeName + " on branch " + branch;
			try {
				transactionManager.rollbackTransaction();
			} catch (DatastoreTransactionException e1) {
				e.addSuppressed(e1);
			}
			throw new InternalServiceException(msg, e);
		}
	}

	protected void checkEpoch(Long expectedEpochId, String branch) {
		// A null expected epoch or -1 means no check.
		if (expectedEpochId != null && expectedEpochId != -1) {

			try {
				long currentEpochId = datastore.getHead(branch).getEpochId();
				// The boxed Long is unboxed against the long, so values are compared, not
				// references.
				if (expectedEpochId != currentEpochId) {
					throw new ConflictException("Consistency exception: provided epochId (" + expectedEpochId
							+ ") does not match current epochId (" + currentEpochId + ")");
				}
			} catch (UnknownBranchException e) {
				// The provided branch does not exist: compare against the most recent version
				long currentEpochId = datastore.getMostRecentVersion().getEpochId();
				if (expectedEpochId != currentEpochId) {
					throw new ConflictException("Consistency exception: provided epochId (" + expectedEpochId
							+ ") does not match current master branch epochId (" + currentEpochId + ")");
				}
			}
		}
	}

	/**
	 * Retrieves security details of currently authenticated user.
	 *
	 * @return Security details of currently authenticated user
	 * @throws ForbiddenAccessException if current thread is not authenticated
	 */
	protected ISecurityDetails getCurrentDetails() {
		// A null snapshot means no user is authenticated.
		ISecurityDetails details = securityFacade.snapshotSecurityDetails();
		if (null != details) {
			return details;
		}

		throw new ForbiddenAccessException("The current thread is not authenticated");
	}

	/**
	 * Check whether a store is editable and whether new records may be added to it.
	 *
	 * @param storeName the name of the store to check
	 * @param jsonUpdateRequest the arguments of the update request
	 * @return the store security, null if none defined
	 * @throws ForbiddenAccessException if the store is not editable, or if records are added to a store that does not
	 *                                  allow new records
	 */
	protected IStoreSecurity checkStoreSecurity(String storeName, JsonDatastoreUpdate jsonUpdateRequest) {
		IStoreSecurity storeSecurity = getStoreSecurity(storeName);

		// A store with no security entry is editable.
		if (storeSecurity != null && !storeSecurity.isEditable()) {
			throw new ForbiddenAccessException("Store " + storeName + " is not editable");
		}

		// The refusal of new records only applies when the request adds some.
		if (jsonUpdateRequest.getRowsToAdd() != null && !jsonUpdateRequest.getRowsToAdd().isEmpty() && storeSecurity != null
				&& !storeSecurity.isAddingNewRecordsAllowed()) {
			throw new ForbiddenAccessException("Store " + storeName + " does not allow ned records");
		}
		return storeSecurity;
	}

	/**
	 * Checks that a given set of {@link ISecurityDetails security details} includes a permission among those
	 * given in parameter.
	 *
	 * @param details             Details to retrieve the permissions
	 * @param permission          The permission that should belong to the details
	 * @throws ForbiddenAccessException if the current user does not have the needed permissions
	 */
	protected void checkPermission(ISecurityDetails details, DatastoreServicePermissions permission) throws ForbiddenAccessException {
		// Denied by default: with no configuration or no permission map, every check fails.
		if (serviceConfig != null && serviceConfig.getPermissions() != null) {
			Map<DatastoreServicePermissions, Set<String>> rolesPermissions = serviceConfig.getPermissions();
			if (rolesPermissions != null) {
				// The permission is granted when the user name, or any of the user's granted
				// authorities, is listed for it. A permission with no entry is refused to
				// everyone.
				final Set<String> allowedAuthorities = rolesPermissions.get(permission);

				// Check user name or granted authorities presence
				if (allowedAuthorities != null && (
						allowedAuthorities.contains(details.getUserName())
								|| !Collections.disjoint(details.getGrantedAuthorities(), allowedAuthorities))) {
					return;
				}
			}
			throw new ForbiddenAccessException("User " + details.getUserName() + " does not have the permission " + permission);
		} else {
			throw new ForbiddenAccessException("Datastore Rest Spring configuration has not been set-up. Denying permission " + permission);
		}
	}

	/**
	 * Get security of a store
	 *
	 * @param storeName the name of the store to check
	 * @return the store security, null if none defined
	 */
	protected IStoreSecurity getStoreSecurity(String storeName) {
		IStoreSecurity storeSecurity = null;
		if (serviceConfig != null && serviceConfig.getStoresSecurity() != null) {
			storeSecurity = serviceConfig.getStoresSecurity().get(storeName);
		}
		return storeSecurity;
	}

	/**
	 * Implementation of {@link ITransactionManager.IUpdateWhereProcedure} carrying a map of values to overwrite into a
	 * selected record. Keys of the map are treated as the indices of the fields that should be updated.
	 * <p>
	 * Any field value will be overwritten with the corresponding value, no matter its type.
	 */
	protected static class UpdateRecordProcedure implements ITransactionManager.IUpdateWhereProcedure {

		private static final long serialVersionUID = -7148599413047721421L;

		protected final TIntObjectMap<Object> values;

		public UpdateRecordProcedure(TIntObjectMap<Object> values) {
			// The map is kept as given, so the caller must not change it afterwards.
			this.values = values;
		}

		@Override
		public void init(IRecordFormat selectionFormat) {
			// Do nothing
		}

		@Override
		public void execute(IArrayReader selectedRecord, IArrayWriter recordWriter) {
			// Only the fields present in the map are written.
			TIntObjectIterator<Object> it = values.iterator();
			while (it.hasNext()) {
				it.advance();
				// Here, it.key() is the field's index to update in the selected record and recordWriter
				recordWriter.write(it.key(), it.value());
			}
		}
	}
}
