/*
 * Holds the payload of an HTTP-logging record: method, URI, headers, parameters, body and response
 * as strings. Jackson uses snake_case names, so requestUri appears as request_uri, and null fields
 * are dropped.
 */
package com.veldeza.ws.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class AuditDataHttpLogging {
    private String method;
    private String requestUri;
    private String headers;
    private String parameters;
    private String body;
    private String response;

    private static final int MAX_LENGTH = 500;

    private String truncate(String value) {
        if (value != null && value.length() > MAX_LENGTH) {
            return value.substring(0, MAX_LENGTH) + "...(truncated)";
        }
        return value;
    }

    /**
     * These three setters replace Lombok's and cap parameters, body and response at 500 characters
     * plus a "...(truncated)" suffix; method, URI and headers are stored whole.
     */
    public void setParameters(String parameters) {
        this.parameters = truncate(parameters);
    }

    public void setResponse(String response) {
        this.response = truncate(response);
    }

    public void setBody(String body) {
        this.body = truncate(body);
    }

}
