/*
 * Turns an errors value into an org.json JSONObject by re-serializing the parsed tree to text and
 * parsing that text.
 */
package com.veldeza.supplier.b2bires.protocol;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONObject;

public class OrderResultErrorsDeserializer extends JsonDeserializer<JSONObject> {

	public OrderResultErrorsDeserializer() {		
		super();
	}
	
	@Override
	public JSONObject deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		
        try {
        	JsonNode node = p.getCodec().readTree(p);
        	return new JSONObject(new ObjectMapper().writeValueAsString(node));	
        }catch(Exception ex) {
        	return null;
        }        
        
	}
	
}
