/*
 * Acts as a map key for a GET request: the constructor flattens the endpoint and every parameter
 * into one map, and equals, hashCode and toString all use that map, so keys match by values, not
 * by JSONObject instance.
 */
package com.veldeza.marketplace.prestashop;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PrestashopGetRequestKey {
    private final String endpoint;
    private final JSONObject params;
    private Map<String, Object> mapForHash;

    public PrestashopGetRequestKey(String endpoint, JSONObject params) {
        this.endpoint = endpoint;
        this.params = params;
        mapForHash = new HashMap<>();
        mapForHash.put("endpoint", this.endpoint);
        // A null params leaves only the endpoint entry, so such a key equals one built with an
        // empty JSONObject.
        if (params != null) {
            for (var key : params.keySet()) {
                // A parameter named endpoint replaces the endpoint entry put above.
                mapForHash.put(key, params.get(key));
            }
        }
    }

    public String getEndpoint() {
        return endpoint;
    }

    public JSONObject getParams() {
        return params;
    }

    @Override
    public int hashCode() {
        return mapForHash.hashCode();
    }

    @Override
    public String toString() {
        return mapForHash.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PrestashopGetRequestKey ext)) {
            return false;
        }

        return this.mapForHash.equals(ext.mapForHash);
    }
}
