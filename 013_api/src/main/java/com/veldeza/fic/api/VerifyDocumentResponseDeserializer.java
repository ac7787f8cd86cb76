/*
 * Turns a document verification reply into a VerifyDocumentResponse holding a success flag and a
 * flat list of error strings. Success comes from data.success, and errors are gathered from
 * error.message, from error.validation_result and from extra, with each array element stored as
 * its raw JSON text. If nothing was gathered and success is false, a generic message pointing to
 * the account's formal check is added, so a failed result never carries an empty list.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class VerifyDocumentResponseDeserializer extends JsonDeserializer<VerifyDocumentResponse> {

	@Override
	public VerifyDocumentResponse deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException, JsonProcessingException {
		final JsonNode node = jp.getCodec().readTree(jp);

		VerifyDocumentResponse res = new VerifyDocumentResponse();
		// A missing data or success key makes the chained lookup throw, and success then falls
		// back to false.
		try {
			res.setSuccess(
				node.get("data").get("success").asBoolean()
			);
		} catch (Exception ex) {
			res.setSuccess(Boolean.FALSE);
		}

		JsonNode arrNode;
		List<String> errors = new ArrayList<>();
		JsonNode errorNode = node.get("error");
		if (errorNode != null) {
			if (errorNode.has("message")) {
				String message = errorNode.get("message").asText();
				// A message equal to Validation XML, ignoring case, is not added; any other
				// message text is.
				if (message.compareToIgnoreCase("Validation XML") != 0)
					errors.add(message);
			}
			try {
				arrNode = errorNode.get("validation_result");
				// validation_result may itself be the array of errors, or an object whose
				// xml_errors array holds them. If either lookup yields null, iteration throws and
				// the whole error object is added as one string instead.
				if (arrNode.isObject())
					arrNode = arrNode.get("xml_errors");
				for (JsonNode objNode : arrNode) {
					errors.add(objNode.toString());
				}
			}
			catch (Exception ex) {
				errors.add(errorNode.toString());
			}
		}

		arrNode = node.get("extra");
		if (arrNode != null) {
			try {
				// extra is handled like validation_result: it is either an array, or an object
				// with an errors array, and when it cannot be iterated the whole extra node is
				// added as one string.
				if (arrNode.isObject())
					arrNode = arrNode.get("errors");
				for (JsonNode objNode : arrNode) {
					errors.add(objNode.toString());
				}
			}
			catch (Exception ex) {
				errors.add(node.get("extra").toString());
			}
		}

		// Success was set to true or false above, so this fallback message applies only when that
		// flag is false and no error text was found.
		if (CollectionUtils.isEmpty(errors) && Boolean.FALSE.compareTo(res.getSuccess()) == 0) {
			errors.add("Unable to retrieve information about the errors. Please check invoice status (Verifica formale) on your Fatture in Cloud account.");
		}

		res.setErrors(errors);

		return res;
	}
}
