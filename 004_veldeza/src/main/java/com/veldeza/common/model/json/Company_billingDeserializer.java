/*
 * Builds a Company_billing from a JSON object read as a tree. It copies the scalar fields, keeps
 * definition and extra_info as raw JSON text, and parses the two timestamps.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.veldeza.common.model.db.company.Company_billing;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Company_billingDeserializer extends StdDeserializer<Company_billing>{
	
	private static final long serialVersionUID = -2161267305201795068L;

	public Company_billingDeserializer() {
	  super(Company_billing.class);
  }

	@Override
	public Company_billing deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		JsonNode node = jp.getCodec().readTree(jp);
		
		Company_billing cb = new Company_billing();
		// Every field read here must be present, because get returns null for a missing key and
		// the call made on that result then throws.
		cb.setId(node.get("id").asLong());
		cb.setCode(node.get("code").textValue());
		cb.setBilling(node.get("billing").asLong());
		cb.setName(node.get("name").textValue());
		cb.setDescription(node.get("description").textValue());
		JsonNode def = node.get("definition");
		// toString keeps the nested definition as serialized JSON text instead of mapping it to
		// objects.
		cb.setDefinition(def.toString());
		cb.setCountry(node.get("country").textValue());
		
		// Timestamps must match yyyy-MM-dd HH:mm:ss. A value that fails to parse is replaced by
		// the current time instead of failing the whole read.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			cb.setCreated(sdf.parse(node.get("created").asText()));
		} catch (ParseException e) {
			cb.setCreated(new Date());
		}
		
		try {
			cb.setModified(sdf.parse(node.get("modified").asText()));
		} catch (ParseException e) {
			cb.setModified(new Date());
		}
		
		
		JsonNode ei = node.get("extra_info");
		cb.setExtra_info(ei.toString());
		
		return cb;		
	}	
}
