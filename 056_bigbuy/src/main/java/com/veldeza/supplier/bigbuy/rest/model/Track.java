/*
 * Builds a list of OrderRequest objects, one for each order id passed to add.
 */
package com.veldeza.supplier.bigbuy.rest.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)

public class Track {

    private List <OrderRequest> orders;

    public void add(String orderId) {
        // The list is created on the first add, so orders stays null and is left out of the JSON
        // until then.
        if (this.orders == null )
            this.orders = new ArrayList<>();
        this.orders.add( new OrderRequest(orderId));

    }

}
