/*
 * Turns a scopes claim stored as one comma-separated string back into scope objects through
 * ApiScopeUtils, the reverse of the list serializer.
 */
package com.veldeza.common.jwt;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.veldeza.common.sro_api.ApiScopeUtils;
import com.veldeza.common.sro_api.SroApiScope;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SroApiScopeListDeserializer extends JsonDeserializer<List<SroApiScope>> {

    @Override
    public List<SroApiScope> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String scopesStr = p.getValueAsString();
        // A JSON null or a blank string yields an immutable empty list.
        if (scopesStr == null || scopesStr.isBlank()) {
            return Collections.emptyList();
        }
        // Pieces are passed on untrimmed, so "a, b" gives "a" and " b".
        List<String> rawScopes = Arrays.asList(scopesStr.split(","));
        return ApiScopeUtils.parseScopes(rawScopes);
    }
}
