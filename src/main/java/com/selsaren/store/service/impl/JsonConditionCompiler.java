package com.selsaren.store.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.fwk.services.BadArgumentException;
import com.selsaren.fwk.services.InternalServiceException;
import com.selsaren.fwk.services.ServiceException;
import com.syvirel.fwk.format.IParser;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Compile the JsonCondition into a usable ICondition
 * 
 *
 */
public class JsonConditionCompiler {

	/** This map is used to give the type of the field to the compiler */
	protected final Map<String, String> fieldTypesMap;
	/** The store metadata */
	protected final DatastoreServiceStoreMetadata metadata;

	/**
	 * Constructor.
	 * 
	 * @param fieldTypesMap field type map
	 * @param metadata store metadata
	 */
	public JsonConditionCompiler(Map<String, String> fieldTypesMap, DatastoreServiceStoreMetadata metadata) {
		this.fieldTypesMap = fieldTypesMap;
		this.metadata = metadata;
	}

	/**
	 * Convert the {@link JsonNode} condition into a conditions
	 *
	 * @return the condition
	 */
	public ICondition convertCondition(JsonNode condition) {
		return convertCondition(condition, null);
	}

	/**
	 * Convert the {@link JsonNode} condition into a conditions
	 *
	 * @param conditionNode condition node
	 * @param parentField parent field
	 * @return the condition
	 */
	public ICondition convertCondition(JsonNode conditionNode, String parentField) throws BadArgumentException, InternalServiceException {
		// if there is no parametrized condition, then just return true
		final int nodeSize = conditionNode.size();
		// An empty object, {}, is a condition that matches everything.
		if (nodeSize == 0) {
			return BaseConditions.TRUE;
		}

		// convert the conditions of the nodes
		final ICondition[] childrenConditions = new ICondition[nodeSize];
		final Iterator<Map.Entry<String, JsonNode>> it = conditionNode.fields();
		// Each entry in the object becomes one child condition; several entries are combined with
		// AND.
		for (int i = 0; i < nodeSize; i++) {
			final Map.Entry<String, JsonNode> entry = it.next();

			final String key = entry.getKey();
			final JsonNode value = entry.getValue();

			// if the current element is an application field then it is treated as an "EQ"
			// get the field, the current element should then match the "Object" token
			if (isField(key)) {
				switch (value.getNodeType()) {
				case OBJECT:
					// recursive call
					childrenConditions[i] = convertCondition(value, key);
					break;
				case BOOLEAN:
				case NUMBER:
				case STRING:
					childrenConditions[i] = getBaseCondition("$eq", key, value);
					break;
				case ARRAY:
					throw new BadArgumentException("Provided value to type array for field " + key);
				default:
					throw new BadArgumentException("Value + " + value.getNodeType() + " not reckognized.");
				}
			} else {// if not a field then just get the condition itself
				// An operator key applies to parentField, which is null at the top level, so field
				// operators such as $eq need an enclosing field key.
				childrenConditions[i] = getBaseCondition(key, parentField, value);
			}
		}

		// if there is only one element, then we just return it
		if (nodeSize == 1) {
			return childrenConditions[0];
		}

		// we got a node size > 1, so the condition is necessarily an and
		return BaseConditions.And(childrenConditions);
	}

	protected Object[] convertArray(JsonNode arrayNode) throws BadArgumentException, InternalServiceException {
		// Without a field, every array element is compiled as a nested condition, as used by $and
		// and $or.
		return convertArray(null, arrayNode);
	}

	protected Object[] convertArray(String field, JsonNode arrayNode) throws BadArgumentException, InternalServiceException {
		if (!(arrayNode instanceof ArrayNode)) {
			throw new BadArgumentException("Node" + arrayNode + " is not an arrayNode");
		}

		final int nodeSize = arrayNode.size();
		final Object[] result = new Object[nodeSize];

		final Iterator<JsonNode> it = arrayNode.elements();
		for (int i = 0; i < nodeSize; i++) {
			if (field == null) {
				// Every element is consumed through the iterator; the array size fixed the length
				// of the result beforehand.
				result[i] = convertCondition(it.next(), null);
			}
			else {
				// With a field, every element is converted as a value of that field's type, as
				// used by $in.
				result[i] = convertValue(field, it.next());
			}
		}

		return result;
	}

	protected Object convertValue(String field, JsonNode node) throws BadArgumentException, InternalServiceException {
		// The field type names are compared ignoring case, for example "int" and "INT" both map to
		// Integer.
		final String type = fieldTypesMap.get(field);

		if (type == null) {
			throw new BadArgumentException("Field " + field + " not found.");
		}

		switch (type.toUpperCase()) {
		case "INT":
			// Jackson's asX conversions return a default value, such as 0 or false, for text they
			// cannot convert instead of throwing.
			return node.asInt();
		case "LONG":
			return node.asLong();
		case "DOUBLE":
			return node.asDouble();
		case "BOOLEAN":
			return node.asBoolean();
		case "STRING":
			return node.asText();
		case "ARRAY":
			// Arrays are not expected as field types here
			throw new IllegalStateException("Array for string key does not comply with the specification");
		case "OBJECT":
			// look for the parser
			final int fieldIndex = metadata.getFieldNamesToIndexes().get(field);
			final IParser<?> parser = metadata.getParsers()[fieldIndex];
			if (parser == null) {
				throw new InternalServiceException("No parser defined for field " + field);
			} else {

				
				try {
					
					//we take node as text as it had been writen as json like string
					return parser.parse(node.asText());
					
				} catch (Exception e) {
					// here we "cast" a possible exception to a service exception for better readabilty of the feedback
					throw (e instanceof ServiceException) ? (ServiceException) e
							: new BadArgumentException("Invalid value for condition " + field + " + : " + node, e);
				}
			}
		default:
			throw new BadArgumentException("Unsupported type " + type);
		}
	}

	protected ICondition getBaseCondition(String keyword, String field, JsonNode valueNode) throws BadArgumentException, InternalServiceException {
		switch (keyword) {
		case "$and":
			final Object[] andConditions = convertArray(valueNode);
			// The Object[] from convertArray is copied into an ICondition[], which requires every
			// element to be a condition.
			return BaseConditions.And(Arrays.copyOf(andConditions, andConditions.length, ICondition[].class));
		case "$or":
			final Object[] orConditions = convertArray(valueNode);
			return BaseConditions.Or(Arrays.copyOf(orConditions, orConditions.length, ICondition[].class));
		case "$not":
			return BaseConditions.Not(convertCondition(valueNode));
		case "$eq":
			return BaseConditions.Equal(field, convertValue(field, valueNode));
		case "$in":
			return BaseConditions.In(field, convertArray(field, valueNode));
		case "$like":
			// TODO: check if field is a string
			return BaseConditions.Like(field, (String) convertValue(field, valueNode));
		case "$lt":
			return BaseConditions.Lesser(field, convertValue(field, valueNode));
		case "$lte":
			return BaseConditions.LesserOrEqual(field, convertValue(field, valueNode));
		case "$gt":
			return BaseConditions.Greater(field, convertValue(field, valueNode));
		case "$gte":
			return BaseConditions.GreaterOrEqual(field, convertValue(field, valueNode));
		default:
			throw new BadArgumentException("Operator " + keyword + " not supported");
		}
	}

	protected boolean isField(String token) {
		// An empty key throws StringIndexOutOfBoundsException here.
		return token.charAt(0) != '$';
	}

}
