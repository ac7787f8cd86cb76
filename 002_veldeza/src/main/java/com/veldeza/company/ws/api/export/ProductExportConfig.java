package com.veldeza.company.ws.api.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.model.db.company.Product;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Product export request: columns (each backed by a Product getter), catalog and published
 * filters, zip flag and the CSV separators. Read with {@link #from(JsonNode)}.
 */
public record ProductExportConfig(List<String> fields, Map<String, Method> getters, Optional<Long> catalogId,
		Optional<Boolean> published, boolean zip, String fieldSeparator, String rowSeparator, String textQualifier) {

	private static final List<String> DEFAULT_FIELDS = List.of("sku", "ean", "mpn",
			"brand", "asin", "catalog_category1", "catalog_category2", "catalog_category3",
			"quantity", "price1", "price_shipping1", "delivery_days",
			"title", "description",
			"url_image1", "url_image2", "url_image3", "url_image4");

	private static final List<String> FORBIDDEN_FIELDS = List.of("description_changed", "channel_flags", "run_request",
			"has_variations", "checks", "import_action", "is_variation");

	/**
	 * Same keys and defaults as the v1 export body: fields, catalog, published, zip, field_separator
	 * ("|"), row_separator (line separator), text_qualifier (none). A forbidden field or one without
	 * a Product getter throws IllegalArgumentException, so only column names reach the SQL.
	 */
	public static ProductExportConfig from(JsonNode jbody) {
		List<String> fields = new ArrayList<>();
		if (jbody.has("fields") && jbody.get("fields").isArray()) {
			for (JsonNode jn : jbody.get("fields")) {
				fields.add(jn.asText());
			}
		}
		// Defaults also apply when fields is missing or not an array.
		if (fields.isEmpty()) {
			fields.addAll(DEFAULT_FIELDS);
		}
		Map<String, Method> getters = new LinkedHashMap<>();
		// A repeated field keeps one getter but stays twice in fields, so it is exported twice.
		for (String f : fields) {
			// Checked before the getter lookup, so these are refused whether or not Product has a
			// getter for them.
			if (FORBIDDEN_FIELDS.contains(f)) {
				throw new IllegalArgumentException("Field %s forbidden".formatted(f));
			}
			try {
				// The getter name comes from the field: price1 gives getPrice1. An empty name
				// fails in substring and is reported as not available.
				getters.put(f, Product.class.getMethod("get" + f.substring(0, 1).toUpperCase() + f.substring(1)));
			} catch (NoSuchMethodException | StringIndexOutOfBoundsException e) {
				throw new IllegalArgumentException("Field not available: " + f, e);
			}
		}
		// A catalog that is not a number reads as 0.
		Optional<Long> catalogId = jbody.hasNonNull("catalog") ? Optional.of(jbody.get("catalog").asLong()) : Optional.empty();
		Optional<Boolean> published = jbody.hasNonNull("published") ? Optional.of(jbody.get("published").asBoolean()) : Optional.empty();
		return new ProductExportConfig(List.copyOf(fields), getters, catalogId, published,
				jbody.path("zip").asBoolean(false),
				jbody.has("field_separator") ? jbody.get("field_separator").asText() : "|",
				jbody.has("row_separator") ? jbody.get("row_separator").asText() : System.lineSeparator(),
				jbody.has("text_qualifier") ? jbody.get("text_qualifier").asText() : "");
	}

	/**
	 * Value of a field for a product, through its getter.
	 */
	public Object valueOf(Product product, String field) {
		try {
			// field must be one of fields; getters holds no other key.
			return getters.get(field).invoke(product);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Unable to read " + field, e);
		}
	}
}
