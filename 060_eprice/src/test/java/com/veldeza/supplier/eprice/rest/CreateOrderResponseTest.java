/*
 * Checks that CreateOrderResponse reads resultMessage as a list whether the JSON holds one string
 * or an array. It also checks that orderNumber 5 maps to the Long 5 alongside it.
 */
package com.veldeza.supplier.eprice.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class CreateOrderResponseTest {

	@Test
	void resultMessageIsReadAsAListWhetherSentAsStringOrArray() throws Exception {
		ObjectMapper om = new ObjectMapper();

		CreateOrderResponse single = om.readValue("{\"orderNumber\":5,\"resultCode\":\"KO\",\"resultMessage\":\"sku not found\"}", CreateOrderResponse.class);
		assertEquals(List.of("sku not found"), single.getResultMessage());
		assertEquals(5L, single.getOrderNumber());

		// No orderNumber in this reply; only the array form of the messages is asserted.
		CreateOrderResponse many = om.readValue("{\"resultMessage\":[\"sku not found\",\"qty too high\"]}", CreateOrderResponse.class);
		assertEquals(List.of("sku not found", "qty too high"), many.getResultMessage());
	}
}
