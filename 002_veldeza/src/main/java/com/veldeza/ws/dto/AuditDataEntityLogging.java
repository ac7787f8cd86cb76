/*
 * Holds the payload of an entity-logging record: the affected object's id and name, a few status
 * flags, and the changes as a JSON tree. Jackson writes snake_case names and omits null fields.
 */
package com.veldeza.ws.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.node.ObjectNode;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class AuditDataEntityLogging {
    private String object_id;
    private String object_name;

    private String subscriptionStatus;

    /**
     * Being primitive, login_as is never null, so it is always written and defaults to false.
     */
    private boolean login_as;

    private Integer demo;

    private ObjectNode changes;

}
