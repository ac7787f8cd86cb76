/*
 * Static helpers that build Authorization header values and fill {name} placeholders in endpoint
 * paths.
 */
package com.veldeza.common.rest;

import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class RestUtils {
	public static String buildBasicAuthorization(String username, String password) {
		final String tokenToEncode = username + ":" + password;
		String tokenAsBase64 = Base64.getEncoder().encodeToString(tokenToEncode.getBytes());
		return "Basic " + tokenAsBase64;
	}

	public static String buildBearerAuthorization(String token) {
		return "Bearer " + token;
	}

	/**
	 * Replaces every occurrence of each {key}; a null map leaves the path unchanged. Example:
	 * "/a/{id}/{id}" with id 3 gives "/a/3/3".
	 */
	public static String replaceParamsPlaceholder(String path, JSONObject params) {
		if (params != null) {
			for (String key : params.keySet()) {
				path = StringUtils.replace(path, "{" + key + "}", params.get(key).toString());
			}
		}
		return path;
	}
}
