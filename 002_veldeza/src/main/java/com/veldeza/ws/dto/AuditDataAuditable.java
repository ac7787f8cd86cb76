/*
 * Holds the payload of an auditable record, a map of parameters and a response string, which
 * Jackson writes with snake_case names while leaving out null fields and ignoring unknown
 * properties on read.
 */
package com.veldeza.ws.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class AuditDataAuditable {
    private Map<String, Object> parameters;
    private String response;

    private static final int MAX_LENGTH = 500;

    /**
     * A 600-character value becomes its first 500 characters plus "...(truncated)", 514 in all,
     * while null and shorter values pass unchanged.
     */
    private String truncate(String value) {
        if (value != null && value.length() > MAX_LENGTH) {
            return value.substring(0, MAX_LENGTH) + "...(truncated)";
        }
        return value;
    }

    /**
     * Replaces the Lombok setter, so only the response is capped; parameters are kept whole.
     */
    public void setResponse(String response) {
        this.response = truncate(response);
    }

}
