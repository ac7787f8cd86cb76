/*
 * Jackson deserializer for Zeliatech date fields, attached to each field with JsonDeserialize. It
 * reads the token text and parses it with Jackson's StdDateFormat. A parse failure is logged and
 * yields null instead of an exception.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.util.StdDateFormat;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeliatechDateDeserializer extends JsonDeserializer<Date> {

	private static final Logger logger = LoggerFactory.getLogger(ZeliatechDateDeserializer.class);

	/**
	 * One instance is shared across all calls; each call parses with its own clone, as the format
	 * is not thread-safe.
	 */
	private static final StdDateFormat sdf = new StdDateFormat();
	
	@Override
	public Date deserialize(JsonParser parser, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		String value = parser.getText();
		Date res = null;
		try {
			res = sdf.clone().parse(value);
		} catch (ParseException e) {
			logger.error("error deserializing Zeliatech date", e);
		}

		return res;
	}

}
