/*
 * Lets an implementation supply origin content as a string from JSON parameters, with defaults
 * that return an empty string unless overridden.
 */
package com.veldeza.supplier.origin;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import org.json.JSONObject;

public interface OriginSupplier  {


	default public String getOrigin(JSONObject params) throws OriginSupplierHttpException {
		
		return "";
		
	};
	
	default public String getOrigin(JSONObject params, String supplierCode) throws OriginSupplierHttpException {
		
		return "";
		
	};
	
	default public String getOrigin(JsonNode params) throws OriginSupplierHttpException {
		// Serializes the Jackson tree to JSON text and reparses it as an org.json object, so only
		// the single-argument JSONObject overload is reached.
		return getOrigin(new JSONObject(params.toString()));
	}

	//THIS COULD HAVE POOR PERFORMANCE BECAUSE OF ALL THE CONVERSIONS (JsonNode->String->InputStream)
	default public OriginResult getOriginAsStream(JsonNode jbody) throws OriginSupplierHttpException, OriginUnauthorizedException {
		String res = getOrigin(jbody);
		
		// The length is counted in UTF-8 bytes, not characters: "é" gives 2.
		final byte[] resAsByteArray = res.getBytes(Charset.forName("UTF-8"));
		
		final ByteArrayInputStream is = new ByteArrayInputStream(resAsByteArray);
		
		return new OriginResult(is, resAsByteArray.length);
	}
	
	

}
