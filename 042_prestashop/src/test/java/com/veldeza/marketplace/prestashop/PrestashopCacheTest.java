/*
 * Tests PrestashopCache against a PrestashopRestClient whose rest method is overridden to answer
 * from memory. The first test checks that a category missing under a parent is looked up, created
 * once in the shop language and then served from the cache. The second checks that a manufacturer
 * list returned as a single object is still read as one entry.
 */
package com.veldeza.marketplace.prestashop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldeza.common.model.db.master.Credential;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.prestashop.cache.PrestashopCache;
import com.veldeza.marketplace.prestashop.cache.PrestashopCategoryCache.Category;
import com.veldeza.marketplace.prestashop.cache.PrestashopManufacturerCache.Manufacturer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PrestashopCacheTest {

    @Test
    void missingCategoryIsCreatedOnceUnderItsParentThenServedFromCache() {
        Credential credential = new Credential();
        credential.setExtra_info("{\"prestashop_lang\":\"it\"}");
        CredentialBundle credentialBundle = new CredentialBundle();
        credentialBundle.setCredential(credential);
        List<JSONObject> created = new ArrayList<>();
        // A one-element array lets the anonymous class increment it; only category calls are
        // counted, since the languages request returns before the increment.
        int[] categoryCalls = {0};
        // the shop: Italian is language 2, no category exists, a created one gets id 17
        PrestashopRestClient shop = new PrestashopRestClient(credentialBundle, 0, 0, Optional.empty()) {
            @Override
            public JSONObject rest(String endpoint, JSONObject params, JSONObject payload, String method) {
                if (endpoint.equals("languages")) {
                    // Language list in which "it", the prestashop_lang from extra_info, has id 2.
                    return new JSONObject("{\"languages\":{\"language\":[{\"id\":1,\"iso_code\":\"en\"},{\"id\":2,\"iso_code\":\"it\"}]}}");
                }
                categoryCalls[0]++;
                // A call without a payload is a lookup and finds nothing; a call with a payload is
                // a creation, which is recorded and answered with id 17 under the requested
                // parent.
                if (payload == null) {
                    return new JSONObject("{\"categories\":[]}");
                }
                JSONObject category = payload.getJSONObject("category");
                created.add(category);
                // Reads the name back from the payload under the same key the test later checks
                // for link_rewrite, so the answer echoes the created name.
                String name = category.getJSONObject("name").getString("language___attribute_name___id___attribute_value___2___attribute_end___");
                return new JSONObject().put("category", new JSONObject().put("id", 17).put("id_parent", category.getInt("id_parent"))
                        .put("name", new JSONObject().put("language", new JSONObject().put("id", 2).put("content", name))));
            }
        };
        PrestashopCache cache = new PrestashopCache(shop, null);

        assertEquals(new Category(5, 17, "Scarpe Uomo"), cache.getCategoryByParentIdAndName(5, "Scarpe Uomo"));
        // The second identical request must come from the cache, so the count stays at 2 (one
        // lookup, one creation) and only one category is created.
        assertEquals(new Category(5, 17, "Scarpe Uomo"), cache.getCategoryByParentIdAndName(5, "Scarpe Uomo"));

        assertEquals(2, categoryCalls[0]);
        assertEquals(1, created.size());
        assertEquals(5, created.get(0).getInt("id_parent"));
        // The link rewrite is derived from the name: "Scarpe Uomo" becomes "scarpe-uomo".
        assertEquals("scarpe-uomo", created.get(0).getJSONObject("link_rewrite").getString("language___attribute_name___id___attribute_value___2___attribute_end___"));
    }

    @Test
    void aShopWithASingleManufacturerListsIt() {
        Credential credential = new Credential();
        credential.setExtra_info("{\"prestashop_lang\":\"it\"}");
        CredentialBundle credentialBundle = new CredentialBundle();
        credentialBundle.setCredential(credential);
        // one manufacturer only: the webservice returns it as an object, not a list
        PrestashopRestClient shop = new PrestashopRestClient(credentialBundle, 0, 0, Optional.empty()) {
            @Override
            public JSONObject rest(String endpoint, JSONObject params, JSONObject payload, String method) {
                // Every endpoint gets this answer, in which "manufacturer" is an object instead of
                // an array.
                return new JSONObject("{\"manufacturers\":{\"manufacturer\":{\"id\":3,\"name\":\"Acme\"}}}");
            }
        };
        PrestashopCache cache = new PrestashopCache(shop, null);

        // The result maps each manufacturer name to its list of manufacturers, here "Acme" to the
        // single one with id 3.
        assertEquals(Map.of("Acme", List.of(new Manufacturer(3, "Acme"))), cache.getAllManufacturer());
    }
}
