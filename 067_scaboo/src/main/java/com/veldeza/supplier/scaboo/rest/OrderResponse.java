/*
 * Holds an order API reply read from snake_case JSON, skipping unknown fields on read and leaving
 * out nulls on write. The errors field is kept raw, and getErrors flattens it into strings for
 * callers.
 */
package com.veldeza.supplier.scaboo.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OrderResponse {

    private OrderStatus order;
    private String result;
    private String message;

    //"errors" is kept as a raw JsonNode because its shape varies:
    //it may be an object holding error lists, or not an object at all
    @JsonProperty("errors")
    private JsonNode errorsAsJsonNode;

    public OrderStatus getOrder() {
        return order;
    }

    public void setOrder(OrderStatus order) {
        this.order = order;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns an empty list when errors is absent and null when it is present but not an object.
     * Otherwise it flattens the object's field values: a nested object becomes its JSON text, each
     * array element becomes its text with JSON null as "N/A", and other values are skipped. For
     * {"sku":["bad",null],"x":{"a":1}} the result is ["bad", "N/A", "{"a":1}"].
     */
    public List<String> getErrors() {
        if (errorsAsJsonNode == null)
            return new ArrayList<>();
        if (errorsAsJsonNode.isObject()) {
            ObjectNode on = ((ObjectNode)errorsAsJsonNode);
            List<String> res = new ArrayList<>();
            for (JsonNode jsonNode : on) {
                if (jsonNode.isObject())
                    res.add(jsonNode.toString());
                else if (jsonNode.isArray()) {
                    for (JsonNode jsonNodeOfArray : jsonNode)
                        res.add(jsonNodeOfArray.asText("N/A"));
                }
            }
            return res;
        }
        return null;
    }

    /**
     * These annotated accessors bind the raw node to the "errors" key for both reading and
     * writing.
     */
    @JsonProperty("errors")
    public void setErrorsAsJsonNode(JsonNode errors) {
        this.errorsAsJsonNode = errors;
    }

    @JsonProperty("errors")
    public JsonNode getErrorsAsJsonNode() {
        return this.errorsAsJsonNode;
    }
}
