/*
 * Reads a JSON object into FicUserCompanies by taking the array under its data key, converting
 * that array to FicUserCompany objects and storing it as the companies list.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

public class FicUserCompaniesDeserializer extends JsonDeserializer<FicUserCompanies> {

	@Override
	public FicUserCompanies deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		JsonNode node = jp.getCodec().readTree(jp);

		// Without a data key the result stays null, so callers get null rather than a wrapper with
		// no companies.
		FicUserCompanies ret = null;

		if (node.has("data")) {
			// A fresh default ObjectMapper does this conversion, so settings of the mapper driving
			// the outer parse are not applied to the company entries.
			List<FicUserCompany> companies = new ObjectMapper()
					.convertValue(node.get("data"), new TypeReference<List<FicUserCompany>>(){});

			ret = new FicUserCompanies();
			ret.setCompanies(companies);
		}

		return ret;
	}
}
