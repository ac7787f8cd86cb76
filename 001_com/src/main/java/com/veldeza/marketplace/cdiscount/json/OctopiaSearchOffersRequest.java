/*
 * The request body for an offer search is built by the caller through setters and written by
 * Jackson in snake_case, so salesChannelId goes out as sales_channel_id and sellerProductIdList as
 * seller_product_id_list. Null fields are omitted, so an unset filter is simply absent from the
 * JSON.
 */
package com.veldeza.marketplace.cdiscount.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class OctopiaSearchOffersRequest {
    /**
     * Enum constants are written by their exact names, for example ByPriceAscending; the naming
     * strategy renames only property keys, not values.
     */
    public static enum Order {
        BySoldQuantityDescending,
        ByPriceAscending,
        ByPriceDescending,
        ByCreationDateDescending,
        ByLastUpdatedDate,
    }

    public static enum State {
        AllOffersOnly,
        OnlineOffersOnly,
        PublishedOffersOnly,
        OfflineOffersOnly,
    }

    public static enum Condition {
        NewOffersOnly,
        UsedOffersOnly,
    }

    private String salesChannelId;
    /**
     * The list is stored as passed, not copied, so changes the caller makes after setting it
     * appear in the next serialization.
     */
    private List<String> sellerProductIdList;
    private Order sortOrder;
    private State stateFilter;
    private Condition conditionFilter;

    public String getSalesChannelId() { return(this.salesChannelId); }
    public void setSalesChannelId(String saleChannelId) { this.salesChannelId = saleChannelId; }
    public List<String> getSellerProductIdList() { return(this.sellerProductIdList); }
    public void setSellerProductIdList(List<String> sellerProductIdList) { this.sellerProductIdList = sellerProductIdList; }
    public Order getSortOrder() { return(this.sortOrder); }
    public void setSortOrder(Order sortOrder) { this.sortOrder = sortOrder; }
    public State getStateFilter() { return(this.stateFilter); }
    public void setStateFilter(State stateFilter) { this.stateFilter = stateFilter; }
    public Condition getConditionFilter() { return(this.conditionFilter); }
    public void setConditionFilter(Condition conditionFilter) { this.conditionFilter = conditionFilter; }
}
