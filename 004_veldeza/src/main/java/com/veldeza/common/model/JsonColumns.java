package com.veldeza.common.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the JSON text columns of the table rows, with one mapper for all of them.
 */
public final class JsonColumns {
	private static final Logger logger = LoggerFactory.getLogger(JsonColumns.class);
	/**
	 * Shared by every caller. Changing its settings changes how every JSON column is read and
	 * converted.
	 */
	public static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonColumns() {
	}

	/**
	 * Blank text or "null" gives the fallback; so does unreadable text, which is logged.
	 */
	public static JsonNode parse(String json, JsonNode fallback, String what, Object id) {
		// The text "null" gives the fallback, not a NullNode.
		if (json == null || json.isBlank() || json.equals("null")) {
			return fallback;
		}
		try {
			// Any valid JSON passes here, arrays and plain values included; parseObject narrows
			// it.
			return MAPPER.readTree(json);
		} catch (Exception e) {
			// The exception comes last, so SLF4J logs it with its stack trace.
			logger.error("error parsing {} for id {}: {}", what, id, json, e);
			return fallback;
		}
	}

	/**
	 * As parse, with an empty object as fallback and in place of a value that is not an object.
	 */
	public static ObjectNode parseObject(String json, String what, Object id) {
		// The null fallback keeps blank or unreadable text, already logged by parse, apart from a
		// value of the wrong kind.
		JsonNode node = parse(json, null, what, id);
		if (node instanceof ObjectNode) {
			return (ObjectNode) node;
		}
		if (node != null) {
			logger.error("{} for id {} is not a JSON object: {}", what, id, json);
		}
		// A new node on each call, never shared. For example "[1,2]" is logged and gives {}.
		return JsonNodeFactory.instance.objectNode();
	}
}
