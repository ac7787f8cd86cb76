package com.veldeza.common.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.company.Catalog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class CatalogUtils {

	/**
	 * Replaces every placeholder token in the definition with the catalog's setting values; a
	 * token absent from the definition is left untouched.
	 */
	public static String fillCatalogDefinition(String definition, Catalog catalog) {
		try {
			HashMap<String, String> tokens = new HashMap<>();
			// Password and username are URL-encoded because they may be spliced into a URL; url,
			// token and the other values are inserted as they are.
			String catalogPassword = CatalogUtils.getSettingValue("catalog-password", catalog.getSetting(),"");
			tokens.put("__password__", URLEncoder.encode(catalogPassword, StandardCharsets.UTF_8.toString()));
			String catalogUsername = CatalogUtils.getSettingValue("catalog-username", catalog.getSetting(),"");
			tokens.put("__username__", URLEncoder.encode(catalogUsername, StandardCharsets.UTF_8.toString()));
			tokens.put("__url__", CatalogUtils.getSettingValue("catalog-url", catalog.getSetting(),""));
			tokens.put("__token__", CatalogUtils.getSettingValue("catalog-token", catalog.getSetting(),""));
			tokens.put("__version__", CatalogUtils.getSettingValue("catalog-version", catalog.getSetting(),""));
			// Falls back to "." for decimals and "utf-8" for encoding when the setting is missing;
			// the other tokens fall back to "".
			tokens.put("__decimal_separator__", CatalogUtils.getSettingValue("catalog-decimal-separator", catalog.getSetting(),"."));
			tokens.put("__thousand_separator__", CatalogUtils.getSettingValue("catalog-thousand-separator", catalog.getSetting(),""));
			tokens.put("__encoding__", CatalogUtils.getSettingValue("catalog-encoding", catalog.getSetting(),"utf-8"));
			tokens.put("__company__", catalog.getCompany().toString());
			tokens.put("__lang__", catalog.getLang().toLowerCase());
			// HashMap order is unspecified, so no token may contain another token's name or the
			// result would depend on iteration order.
			for( String k:tokens.keySet() ) {
				definition = definition.replace(k, tokens.get(k));
			}
			return definition;
		} catch(UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get value from setting, the setting can be:
	 * Map Setting - a classical key/value json, as in the ERP
	 * List Setting - a list of metas, we need to search Metas searching for "key" value
	 *
	 * @param key the name
	 * @param setting the settings
	 * @param defaultValue default value
	 * @return settings value
	 */
	public static <T> T getSettingValue(final String key, JsonNode setting, T defaultValue) {

		// A null or JSON-null setting returns defaultValue.
		T ret = defaultValue;

		if (null == setting || setting.isNull()) {
			return ret;
		}

		// An array setting is a list of metas searched by "key", reading their "value"; any other
		// node is read as a plain key/value object.
		if ( setting instanceof ArrayNode) {
			JsonNode metaNode = CatalogUtils.searchSettingForEntity(setting, key);
			// When no meta matches, ret keeps defaultValue.
			if (metaNode != null) {
				ret = CommonUtils.getJsonValue("value", metaNode, defaultValue);
			}
		} else {
			ret = CommonUtils.getJsonValue(key, setting, defaultValue);
		}


		return ret;
	}

	/**
	 * We need to search for key = entityName, recursing into "children"
	 * and also trying the name with '.' and '_' replaced by '-'.
	 */
	public static JsonNode searchSettingForEntity(JsonNode node, String entityName) {
		if (node == null) {
			return null;
		}
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode children = mapper.convertValue(node, ArrayNode.class);

		// For example "catalog.url_x" becomes "catalog-url-x"; the alternative name is only tried
		// inside children, never at the top level.
		String altEntityName = entityName.replace('.', '-').replace('_', '-');

		for (JsonNode child : children) {
			// A child with no "key" field makes get return null and this line throw a
			// NullPointerException.
			if (child.get("key").asText().equals(entityName)) {
				return child;
			} else if (child.has("children")) {
				JsonNode childResult = CatalogUtils.searchSettingForEntity(child.get("children"), entityName);
				if (null == childResult) {
					// The recursive call makes its own alternative name too, so nested levels
					// match either spelling.
					childResult = CatalogUtils.searchSettingForEntity(child.get("children"), altEntityName);
				}
				if (childResult != null && !childResult.isMissingNode()) {
					return childResult;
				}
			}
		}
		return null;
	}
}
