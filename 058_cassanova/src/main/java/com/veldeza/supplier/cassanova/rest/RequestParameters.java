/*
 * Mutable bean that a caller fills before each request. start and limit select a page, and the two
 * id lists narrow the reply to the given products or variants. The driver test reads
 * idProductVariant in its getStock stub to decide which stocks to return, so a stock call is
 * expected to carry the variant ids of the batch it asks for.
 */
package com.veldeza.supplier.cassanova.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Parameters of a request: serialized as query parameters, except the token (sent as header) and
 * the sales point (part of the stock endpoint path). Unset filters are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RequestParameters {

    /**
     * Left out of the JSON, so the header has to be built from getToken.
     */
    @JsonIgnore
    private String token;
    /**
     * Left out of the JSON; it is read through getIdSalesPoint to build the stock path.
     */
    @JsonIgnore
    private Long idSalesPoint;
    /**
     * Boxed, so an unset offset or page size stays null and the NON_NULL rule drops it from the
     * query.
     */
    private Integer start;
    private Integer limit;
    private List<String> idProduct;
    private List<String> idProductVariant;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Long getIdSalesPoint() {
        return idSalesPoint;
    }

    public void setIdSalesPoint(Long idSalesPoint) {
        this.idSalesPoint = idSalesPoint;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public List<String> getIdProduct() {
        return idProduct;
    }

    public void setIdProduct(List<String> idProduct) {
        this.idProduct = idProduct;
    }

    public List<String> getIdProductVariant() {
        return idProductVariant;
    }

    public void setIdProductVariant(List<String> idProductVariant) {
        this.idProductVariant = idProductVariant;
    }
}
