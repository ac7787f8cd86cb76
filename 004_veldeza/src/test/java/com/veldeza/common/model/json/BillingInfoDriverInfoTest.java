package com.veldeza.common.model.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.model.db.company.Billing_info;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * History entries of a billing_info keep a short copy of it, not its driver_info.
 */
class BillingInfoDriverInfoTest {

	@Test
	void historyKeepsShortCopyOfBillingInfo() {
		Billing_info bi = new Billing_info();
		bi.setDriver_info("{\"lastStatus\":\"x\"}");
		bi.setDocument_id("F-1");
		HistoryRecord<Billing_info> record = new HistoryRecord<>();
		record.setAction(HistoryRecord.Action.SENT);
		record.setDateUTC(new Date(0));
		record.setDescription("F-1,3");
		record.setCurrentObject(bi);

		new BillingInfoDriverInfo(bi).addHistoryDriver(record);

		JsonNode entry = bi.getDriver_info().get("history").get(0);
		assertEquals("SENT", entry.get("action").asText());
		assertEquals("1970-01-01T00:00:00Z", entry.get("date_utc").asText());
		assertEquals("F-1", entry.get("current_object").get("document_id").asText());
		assertFalse(entry.get("current_object").has("driver_info"));
	}
}
