/*
 * Exercises MiraklDriver without a live service: fillOrder maps a hand-written order JSON into an
 * OrderBundle, getStateCode maps a product condition to a code, and ProductReport indexes its
 * transform and new-product reports by sku.
 */
package com.veldeza.marketplace.mirakl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeza.common.listing.ListingToBePublished;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.OrderBundle;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MiraklDriverTest {

	@Test
	void orderLineRestoresSkuAndSumsRefundsButRefund23() throws Exception {
		CredentialBundle credentialBundle = new CredentialBundle();
		credentialBundle.setCredential(new Credential());
		credentialBundle.setChannel(new Channel());
		MiraklDriver driver = new MiraklDriver(credentialBundle, credential -> "https://mirakl.example");

		JSONObject mpOrder = new JSONObject("{\"order_id\":\"M1\",\"order_state\":\"SHIPPING\",\"customer\":{},"
				+ "\"order_lines\":[{\"offer_sku\":\"AB§12\",\"product_sku\":\"P9\",\"price_unit\":10.5,\"quantity\":2,"
				+ "\"refunds\":[{\"reason_code\":\"REFUND_12\",\"amount\":4.0},{\"reason_code\":\"REFUND_23\",\"amount\":3.0},"
				+ "{\"reason_code\":\"REFUND_7\",\"amount\":1.5}]}]}");
		OrderBundle orderBundle = driver.fillOrder(mpOrder);

		// An order_state of SHIPPING is expected to map to the status accepted.
		assertEquals("accepted", orderBundle.getOrder_head().getStatus());
		Order_row row = orderBundle.getOrder_rows().get(0);
		// The offer_sku "AB§12" is expected back as "AB/12".
		assertEquals("AB/12", row.getSku());
		// The refund price sums every refund except REFUND_23: 4.0 + 1.5 = 5.5, with the 3.0 of
		// REFUND_23 left out; the reason kept is REFUND_7.
		assertEquals(5.5, row.getRefund_price());
		assertEquals("REFUND_7", row.getRefund_reason());
	}

	@Test
	void stateCodeFollowsTheProductCondition() {
		CredentialBundle credentialBundle = new CredentialBundle();
		credentialBundle.setCredential(new Credential());
		credentialBundle.setChannel(new Channel());
		MiraklDriver driver = new MiraklDriver(credentialBundle, credential -> "https://mirakl.example");
		Product product = new Product();
		product.setCondition_code("used_good");

		// A condition_code of used_good is expected to give the state code "3"; the listing itself
		// is empty.
		assertEquals("3", driver.getStateCode(new ListingToBePublished(new Listing(), product)));
	}

	@Test
	void productReportKeepsOneRowPerRepeatedSku() {
		MiraklDriver.ProductReport report = new MiraklDriver.ProductReport("7", MiraklDriver.ProductReportStatus.Completed, "N/A",
				List.of(new MiraklDriver.TransformReport("A1", 2, "", "Missing brand"), new MiraklDriver.TransformReport("A1", 3, "", "")),
				List.of(new MiraklDriver.NewProductReport("B1"), new MiraklDriver.NewProductReport("B1")));

		// Two transform reports share sku A1; the single entry kept holds "Missing brand", not the
		// empty errors of the second.
		assertEquals("Missing brand", report.getMapTransformError().get("A1").getErrors());
		// Two new-product reports for B1 still build a map keyed by B1.
		assertTrue(report.getMapNewProductReport().containsKey("B1"));
	}
}
