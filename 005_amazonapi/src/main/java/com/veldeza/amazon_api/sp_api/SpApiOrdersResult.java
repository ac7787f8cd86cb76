package com.veldeza.amazon_api.sp_api;

import java.util.List;

/**
 * POJO usato come risposta di SpApi per passare la lista degli ordini e il nextToken
 */
public class SpApiOrdersResult {

    private List<SpApiOrder> orders;
    private String nextToken;

    /**
     * Both references are stored as given, so a null orders list stays null rather than becoming
     * empty.
     */
    public SpApiOrdersResult(List<SpApiOrder> orders, String nextToken) {
        this.orders = orders;
        this.nextToken = nextToken;
    }

    /**
     * Ritorna il nextToken.
     */
    public String getNextToken() {
        return nextToken;
    }

    public List<SpApiOrder> getOrders() {
        return orders;
    }
}
