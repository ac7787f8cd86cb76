/*
 * Writes a list of scopes as one comma-joined string of each scope's toString, the form the list
 * deserializer splits back apart.
 */
package com.veldeza.common.jwt;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.veldeza.common.sro_api.SroApiScope;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public class SroApiScopeListSerializer extends JsonSerializer<List<SroApiScope>> {

    @Override
    public void serialize(List<SroApiScope> scopes, JsonGenerator gen, SerializerProvider serializers)
            throws IOException {
        if (CollectionUtils.isEmpty(scopes)) {
            // A null or empty list becomes JSON null rather than an empty string, and the
            // deserializer reads that back as an empty list.
            gen.writeNull();
        } else {
            String scopesStr = scopes.stream()
                    .map(SroApiScope::toString)
                    .collect(Collectors.joining(","));
            gen.writeString(scopesStr);
        }
    }
}
