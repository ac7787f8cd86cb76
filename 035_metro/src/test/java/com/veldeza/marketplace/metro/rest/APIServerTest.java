/*
 * Checks that APIServer.updateStockQuantity sends a PATCH to openapi/v3/inventory/<sku> with the
 * quantity as JSON and an X-Signature header. The client is pointed at a local HTTP server that
 * records each part of the request it receives.
 */
package com.veldeza.marketplace.metro.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.veldeza.common.crypto.Cryptex;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class APIServerTest {

    @Test
    void stockUpdateIsASignedPatchOfTheQuantityOnTheSku() throws Exception {
        // local stand-in for the Metro inventory endpoint, recording what it receives
        Map<String, String> seen = new HashMap<>();
        // Port 0 lets the system choose a free port, read back through getAddress when the base
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen.put("method", ex.getRequestMethod());
            seen.put("path", ex.getRequestURI().getPath());
            seen.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            seen.put("signature", ex.getRequestHeaders().getFirst("X-Signature"));
            // A response length of -1 sends the 200 status with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            RequestParameters params = new RequestParameters();
            params.setClientKey("key");
            params.setClientSecret("secret");
            // A fixed timestamp makes the expected signature reproducible.
            params.setTimestampSec(1700000000L);
            params.setSValue("SKU-1");

            assertTrue(new APIServer(base).updateStockQuantity(params, new UpdateStockQuantityRequest(5)).getObj());

            assertEquals("PATCH", seen.get("method"));
            assertEquals("/openapi/v3/inventory/SKU-1", seen.get("path"));
            assertEquals("{\"quantity\":5}", seen.get("body"));
            // The signature is keyed with the client secret and covers the method, the full URL
            // including the base, the JSON body and the timestamp, joined by newlines.
            assertEquals(Cryptex.signHmacSHA256("secret", "PATCH\n" + base + "openapi/v3/inventory/SKU-1\n{\"quantity\":5}\n1700000000"),
                    seen.get("signature"));
        } finally {
            server.stop(0);
        }
    }
}
