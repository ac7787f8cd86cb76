/*
 * Builds listing_upload run requests that queue listings, targeting shops, shop catalogs, listings
 * or a whole credential. Each static factory picks the object type and ids and writes a localized
 * description. Only createQueueAllForCredential switches the action from queue to queue_all. The
 * optional settings (update type, forced full update, actions to queue) are held in fields until
 * init writes them into the request arguments, and each appears there only when it has been set.
 */
package com.veldeza.common.core;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.master.Company;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class ListingUploadQueueBuilder extends BaseRunRequestBuilder<ListingUploadQueueBuilder> {

    /**
     * Starts as an empty mutable list. setListActionToQueue replaces it rather than copying, so
     * later changes to the caller's list show up when init runs.
     */
    private List<String> listActionToQueue = new ArrayList<String>(); 
    private String action = "queue";
    private String updateType = null;
    private boolean forceFullUpdate = false;

    public ListingUploadQueueBuilder(Company company, String object_type, Collection<Long> object_ids) {
        super(company, object_type, object_ids);
    }

    @Override
    protected ListingUploadQueueBuilder getThis() {
        return this;
    }
    
    public List<String> getListActionToQueue() {
        return listActionToQueue;
    }

    public ListingUploadQueueBuilder setListActionToQueue(List<String> listActionToQueue) {
        // A null argument becomes an empty list, so init can stream it without a null check.
        if(listActionToQueue == null) {
            this.listActionToQueue = Collections.emptyList();
        }
        
        else {
            this.listActionToQueue = listActionToQueue;
        }
        return this;
    }


    public static ListingUploadQueueBuilder createForShops(Company company, Collection<Long> shops) {
        ListingUploadQueueBuilder res = new ListingUploadQueueBuilder(company, "shop", shops);
        // Ids are joined with commas, and the text is capped for the description. A joined string
        // longer than 100 characters keeps its first 90 characters plus "...", so 120 characters
        // become 93. A string of 91 to 100 characters is kept whole.
        String shopIdsAsString = shops.stream().map(Object::toString).collect(Collectors.joining(","));
        res.description(CommonUtils.jsonLocalizedMessage("CoreImporter", "Queue listing for shops=_shops_", "_shops_", shopIdsAsString.length() > 100 ? shopIdsAsString.substring(0, 90) + "..." : shopIdsAsString));
        return res;
    }

    public static ListingUploadQueueBuilder createForShopCatalogIds(Company company, Collection<Long> shopCatalogIds) {
        ListingUploadQueueBuilder res = new ListingUploadQueueBuilder(company, "shop_catalog", shopCatalogIds);
        String shopCatalogIdsAsString = shopCatalogIds.stream().map(Object::toString).collect(Collectors.joining(","));
        res.description(CommonUtils.jsonLocalizedMessage("CoreImporter", "Queue listing for shop_catalogs=_shop_catalogs_", "_shop_catalogs_", shopCatalogIdsAsString.length() > 100 ? shopCatalogIdsAsString.substring(0, 90) + "..." : shopCatalogIdsAsString));
        return res;
    }

    public static ListingUploadQueueBuilder createForShopCatalogId(Company company, Long shopCatalogId) {
        // List.of throws NullPointerException on a null element, so a null shopCatalogId fails
        // here.
        ListingUploadQueueBuilder res = new ListingUploadQueueBuilder(company, "shop_catalog", List.of(shopCatalogId));
        res.description(CommonUtils.jsonLocalizedMessage("CoreImporter", "Queue listing for shops=_shop_catalog_", "_shop_catalog_", shopCatalogId.toString()));
        return res;
    }

    public static ListingUploadQueueBuilder createForListing(Company company, Collection<Long> listingIds) {
        ListingUploadQueueBuilder res = new ListingUploadQueueBuilder(company, "listing", listingIds);
        res.description(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "Queue listings"));
        return res;
    }

    public static ListingUploadQueueBuilder createQueueAllForCredential(Company company, Long credentialId) {
        ListingUploadQueueBuilder res = new ListingUploadQueueBuilder(company, "credential", List.of(credentialId));
        res.description(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "Queue all listings"));
        res.setAsQueueAll();
        return res;
    }

    private void setAsQueueAll() {
        this.action = "queue_all";        
    }

    
    @Override
    protected void init(Run_request ret) {
        ObjectNode arguments = ret.getArguments();
        arguments.put("action", action);
        // Optional keys are left out rather than written as 0. update_type is added only when set,
        // and force_full_update only as 1 when true.
        if (updateType != null) {
            arguments.put("update_type", updateType);
        }
        if (forceFullUpdate) {
            arguments.put("force_full_update", 1);
        }
        // withArray creates the actions_to_queue array on the first element and reuses it after
        // that, so the key is absent when the list is empty. For ["a","b"] the array holds "a"
        // then "b", in list order.
        listActionToQueue.stream().forEach(actionToQueue -> {
            arguments.withArray("actions_to_queue").add(actionToQueue);
        });
        ret.setOperation("listing_upload");
    }


    public ListingUploadQueueBuilder withUpdateType(String _updateType) {
        this.updateType = _updateType;
        return this;
    }

    public ListingUploadQueueBuilder setForceFullUpdate(Boolean forceFullUpdate) {
        this.forceFullUpdate = forceFullUpdate;
        return this;
    }
}
