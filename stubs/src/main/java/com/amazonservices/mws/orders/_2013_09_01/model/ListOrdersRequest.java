// Replacement for the unavailable Amazon MWS client library (Orders API 2013-09-01).
package com.amazonservices.mws.orders._2013_09_01.model;

import com.amazonservices.mws.client.MwsRequest;

import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import lombok.Setter;

@Setter
public class ListOrdersRequest extends MwsRequest {

    private List<String> marketplaceId;
    private XMLGregorianCalendar createdAfter;
    private XMLGregorianCalendar createdBefore;
    private XMLGregorianCalendar lastUpdatedAfter;
    private XMLGregorianCalendar lastUpdatedBefore;
    private List<String> orderStatus;
    private Integer maxResultsPerPage;

    @Override
    public String getAction() {
        return "ListOrders";
    }

    /**
     * Sends seven filters only; the library's request also has FulfillmentChannel, PaymentMethod,
     * BuyerEmail and SellerOrderId.
     */
    @Override
    protected void addParameters(Map<String, String> params) {
        putList(params, "MarketplaceId.Id", marketplaceId);
        put(params, "CreatedAfter", createdAfter);
        put(params, "CreatedBefore", createdBefore);
        put(params, "LastUpdatedAfter", lastUpdatedAfter);
        put(params, "LastUpdatedBefore", lastUpdatedBefore);
        putList(params, "OrderStatus.Status", orderStatus);
        put(params, "MaxResultsPerPage", maxResultsPerPage);
    }
}
