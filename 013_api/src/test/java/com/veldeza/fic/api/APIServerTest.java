/*
 * Checks how the mapper used by APIServer turns FIC replies into VerifyDocumentResponse. The
 * mapper is reached through an anonymous subclass that returns the inherited om field. One test
 * feeds an error reply with XML details, the other a bare failed result.
 */
package com.veldeza.fic.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * How the FIC client reads the outcome of an e-invoice check.
 */
class APIServerTest {

	/** The mapper APIServer reads every FIC reply with. */
	private final ObjectMapper mapper = new APIServer() {
		// Package-private method on the anonymous subclass, used only to hand om to the test.
		ObjectMapper mapper() {
			return om;
		}
	}.mapper();

	@Test
	void invoiceCheckKeepsDetailedErrorsOnly() throws Exception {
		// One xml_errors entry gives exactly one error, so the top-level "Validation XML" message
		// is not added, and success becomes false.
		VerifyDocumentResponse res = mapper.readValue(
				"{\"error\":{\"message\":\"Validation XML\",\"validation_result\":{\"xml_errors\":[{\"message\":\"missing tax code\"}]}}}",
				VerifyDocumentResponse.class);
		assertFalse(res.getSuccess());
		assertEquals(1, res.getErrors().size());
		assertTrue(res.getErrors().get(0).contains("missing tax code"));
	}

	@Test
	void failedInvoiceCheckWithoutDetailsPointsToFic() throws Exception {
		// A failed result with no details still yields exactly one error, a generic text.
		VerifyDocumentResponse res = mapper.readValue("{\"data\":{\"success\":false}}", VerifyDocumentResponse.class);
		assertEquals(1, res.getErrors().size());
		assertTrue(res.getErrors().get(0).startsWith("Unable to retrieve information about the errors"));
	}
}
