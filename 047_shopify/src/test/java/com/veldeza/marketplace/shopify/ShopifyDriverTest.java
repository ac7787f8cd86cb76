/*
 * Runs ShopifyDriver against local HTTP servers that answer the admin endpoints with fixed JSON.
 * One test checks the choice of default location; the other checks that an order metafield mapped
 * through the credential's fields_map ends up in the order head. The credential's merchant_id
 * holds the shop base URL, here the local server, and password is filled with a token value.
 */
package com.veldeza.marketplace.shopify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.CredentialBundle;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ShopifyDriverTest {

    @Test
    void defaultLocationIsTheOldestActiveOne() throws Exception {
        // local stand-in for the shop's locations endpoint
        byte[] body = ("{\"locations\":["
                + "{\"id\":11,\"name\":\"Old closed\",\"active\":false,\"created_at\":\"2019-01-10T09:00:00-05:00\"},"
                + "{\"id\":33,\"name\":\"New\",\"active\":true,\"created_at\":\"2023-06-01T10:00:00+02:00\"},"
                + "{\"id\":22,\"name\":\"Main\",\"active\":true,\"created_at\":\"2021-03-15T10:00:00+01:00\"}]}")
                .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context path must match the one the driver requests; the server answers 404 to any
        // other path.
        server.createContext("/admin/api/2023-07/locations.json", ex -> {
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            Credential credential = new Credential();
            credential.setMerchant_id("http://127.0.0.1:" + server.getAddress().getPort());
            credential.setPassword("token");
            CredentialBundle credentialBundle = new CredentialBundle();
            credentialBundle.setCredential(credential);

            // Location 11 is the oldest but inactive, so it is skipped; of the active ones, 22 was
            // created before 33, comparing the parsed times with their different offsets, so 22 is
            // expected.
            assertEquals(22L, new ShopifyDriver(credentialBundle).getDefaultLocationId());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void metafieldsOnlyMappingFillsBuyerVat() throws Exception {
        // local stand-in for the orders and order metafields endpoints
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        respond(server, "/admin/api/2023-07/orders.json", "{\"orders\":[{\"id\":1001,\"name\":\"#1001\","
                + "\"financial_status\":\"pending\",\"line_items\":[{\"id\":1,\"quantity\":1,\"price\":\"10.00\",\"sku\":\"A\"}]}]}");
        respond(server, "/admin/api/2023-07/orders/1001/metafields.json",
                "{\"metafields\":[{\"key\":\"vat\",\"value\":\"IT01234567890\"}]}");
        server.start();
        try {
            Credential credential = new Credential();
            credential.setMerchant_id("http://127.0.0.1:" + server.getAddress().getPort());
            credential.setPassword("token");
            // fields_map maps the metafield key "vat" to the order head field buyer_vat.
            credential.setExtra_info("{\"order\":{\"fields_map\":{\"vat\":\"buyer_vat\"}}}");
            CredentialBundle credentialBundle = new CredentialBundle();
            credentialBundle.setCredential(credential);

            // The order is looked up by its name "#1001", while its metafields are served only
            // under the numeric id 1001.
            assertEquals("IT01234567890", new ShopifyDriver(credentialBundle).getOrder("#1001")
                    .getOrderBundles().get(0).getOrder_head().getBuyer_vat());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Registers a path that always answers 200 with the given JSON and a JSON content type,
     * sending the byte length as the content length.
     */
    private static void respond(HttpServer server, String path, String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, ex -> {
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }
}
