package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the JSON text columns of the master rows; blank or unreadable text becomes an empty object.
 */
final class MasterJson {
	private static final Logger logger = LoggerFactory.getLogger(MasterJson.class);
	static final ObjectMapper MAPPER = new ObjectMapper();

	private MasterJson() {
	}

	static JsonNode parse(String json, String what, Object id) {
		if (json == null || json.isBlank()) {
			return JsonNodeFactory.instance.objectNode();
		}
		try {
			return MAPPER.readTree(json);
		} catch (Exception e) {
			logger.error("error parsing {} for id {}: {}", what, id, json, e);
			return JsonNodeFactory.instance.objectNode();
		}
	}

	static ObjectNode parseObject(String json, String what, Object id) {
		JsonNode node = parse(json, what, id);
		if (node instanceof ObjectNode) {
			return (ObjectNode) node;
		}
		logger.error("{} for id {} is not a JSON object: {}", what, id, json);
		return JsonNodeFactory.instance.objectNode();
	}
}
