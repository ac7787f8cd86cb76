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

            assertEquals(22L, new ShopifyDriver(credentialBundle).getDefaultLocationId());
        } finally {
            server.stop(0);
        }
    }
}
