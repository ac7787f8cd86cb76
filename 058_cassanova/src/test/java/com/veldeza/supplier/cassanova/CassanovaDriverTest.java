/*
 * Test for CassanovaDriver.getOrigin reading stock in batches. A stubbed APIServer returns one
 * multivariant product with 101 variants and returns stock for only two of them. The test then
 * checks the quantity read for the last variant. The stub is put into the driver's private server
 * field by reflection, so no network call or real token is involved.
 */
package com.veldeza.supplier.cassanova;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.supplier.cassanova.rest.APIServer;
import com.veldeza.supplier.cassanova.rest.Product;
import com.veldeza.supplier.cassanova.rest.ProductsResponse;
import com.veldeza.supplier.cassanova.rest.RequestParameters;
import com.veldeza.supplier.cassanova.rest.Stock;
import com.veldeza.supplier.cassanova.rest.StockResponse;
import com.veldeza.supplier.cassanova.rest.TokenResponse;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CassanovaDriverTest {

	@Test
	void stockOfTheLastBatchIsReadAfterABatchWithoutStock() throws Exception {
		// 101 variants of one sales point, read in batches of 50; only v0 and v100 have a stock record
		StringBuilder variants = new StringBuilder();
		// i runs from 0 to 100 inclusive, giving 101 entries; read 50 at a time they form batches
		// of 50, 50 and 1, and the stub returns an empty stock list for the middle batch.
		for (int i = 0; i <= 100; i++) {
			variants.append(i == 0 ? "" : ",").append("{\"id\":\"v" + i + "\",\"attributes\":[{\"option\":{\"description\":\"size\"},\"value\":{\"value\":\"S\"}}]}");
		}
		// Parsed with Jackson into the real Product bean, so the driver gets the same types it
		// would get from a live reply.
		Product product = new ObjectMapper().readValue("{\"id\":\"p\",\"multivariant\":true,\"idSalesPoint\":1,\"category\":{},"
				+ "\"department\":{\"tax\":{\"rate\":22}},\"variants\":[" + variants + "]}", Product.class);

		CassanovaDriver driver = new CassanovaDriver();
		// getDeclaredField throws NoSuchFieldException if the driver's field is renamed, so the
		// test breaks with it.
		Field field = CassanovaDriver.class.getDeclaredField("server");
		field.setAccessible(true);
		field.set(driver, new APIServer() {
			@Override
			public TokenResponse getToken(String apiKey) {
				return new TokenResponse();
			}

			@Override
			public ProductsResponse getProducts(RequestParameters reqParams) {
				ProductsResponse res = new ProductsResponse();
				res.setProducts(List.of(product));
				res.setTotalCount(1);
				return res;
			}

			@Override
			public StockResponse getStock(RequestParameters reqParams) {
				StockResponse res = new StockResponse();
				// Echoes back only the requested ids equal to v0 or v100, each with quantity 7;
				// any other batch yields an empty list.
				res.setStocks(reqParams.getIdProductVariant().stream().filter(id -> id.equals("v0") || id.equals("v100")).map(id -> {
					Stock stock = new Stock();
					stock.setIdProductVariant(id);
					stock.setQuantity(BigDecimal.valueOf(7));
					return stock;
				}).collect(Collectors.toList()));
				return res;
			}
		});

		// Takes line index 1 of the output, the row expected to hold the single product.
		String row = driver.getOrigin(new JSONObject()).split("\n")[1];
		// The variations JSON array is the text after the last pipe of that row.
		JSONArray variations = new JSONArray(row.substring(row.lastIndexOf('|') + 1));
		// Index 100 is v100, alone in the third batch; a quantity of 7 shows its stock was still
		// read after the stockless second batch.
		assertEquals(7, variations.getJSONObject(100).getInt("quantity"));
	}
}
