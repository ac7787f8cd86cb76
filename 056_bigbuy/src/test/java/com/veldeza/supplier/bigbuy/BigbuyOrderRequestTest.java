/*
 * Checks that BigbuyDriver.buildOrder, wrapped in CreateOrderRequest and turned into a Jackson
 * tree, carries the order's reference, payment, carrier, country, name and supplier SKU with
 * quantity. The settings come from a SystemBundleSupplier holding the supplier definition and a
 * country map, and the order from an OrderBundleSupplier.
 */
package com.veldeza.supplier.bigbuy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.dto.Loc_countryDto;
import com.veldeza.common.model.db.company.Order_head;
import com.veldeza.common.model.db.company.Order_row;
import com.veldeza.common.model.db.company.Order_row_supplier;
import com.veldeza.common.model.json.CompanySupplierDefinition;
import com.veldeza.common.model.json.CompanySupplierDefinitionProperties;
import com.veldeza.supplier.OrderBundleSupplier;
import com.veldeza.supplier.SystemBundleSupplier;
import com.veldeza.supplier.bigbuy.rest.model.CreateOrderRequest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BigbuyOrderRequestTest {

	@Test
	void orderRequestCarriesPaymentCourierCountryAndSupplierSkus() throws Exception {
		CompanySupplierDefinitionProperties extra = new CompanySupplierDefinitionProperties();
		// The custom shipper "GLS" comes out as carrier name "gls".
		extra.setCustomShippers("GLS");
		CompanySupplierDefinition definition = new CompanySupplierDefinition();
		definition.setExtraInfo(extra);
		Loc_countryDto italy = new Loc_countryDto();
		italy.setIso_alpha_2("IT");
		SystemBundleSupplier bundle = new SystemBundleSupplier();
		bundle.setDefinitionData(definition);
		// The map key is "italia" while the buyer country is "Italia", so the lookup matches
		// despite the case difference and yields "IT".
		bundle.setMapCountries(Map.of("italia", italy));
		BigbuyDriver driver = new BigbuyDriver("http://localhost");
		driver.setSystemBundle(bundle);

		Order_head oh = new Order_head();
		oh.setId(7L);
		// "PayPal" comes out as the enum value "paypal".
		oh.setPayment_code("PayPal");
		oh.setBuyer_name("Mario");
		oh.setBuyer_address1("Via Roma 1");
		oh.setBuyer_city("Roma");
		oh.setBuyer_zip("00100");
		oh.setBuyer_country("Italia");
		Order_row or = new Order_row();
		or.setId(11L);
		or.setQuantity(2);
		Order_row_supplier ors = new Order_row_supplier();
		// Linked to order row 11 by id; its SKU becomes the product reference, while the quantity
		// 2 comes from the order row.
		ors.setOrder_row(11L);
		ors.setSku("S123");
		OrderBundleSupplier obs = new OrderBundleSupplier();
		obs.setOrder_head(oh);
		obs.setOrder_rows(List.of(or));
		obs.setOrder_rows_supplier(List.of(ors));

		JsonNode json = new ObjectMapper().valueToTree(new CreateOrderRequest(driver.buildOrder(obs)));

		assertEquals("7", json.at("/order/internalReference").asText());
		assertEquals("paypal", json.at("/order/paymentMethod").asText());
		assertEquals("gls", json.at("/order/carriers/0/name").asText());
		assertEquals("IT", json.at("/order/shippingAddress/country").asText());
		// The buyer name is expected in lastName.
		assertEquals("Mario", json.at("/order/shippingAddress/lastName").asText());
		assertEquals("S123", json.at("/order/products/0/reference").asText());
		assertEquals(2, json.at("/order/products/0/quantity").asInt());
	}
}
