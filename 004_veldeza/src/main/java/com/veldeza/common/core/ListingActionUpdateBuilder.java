/*
 * Fluent builder for an update request over a set of shop catalog ids, with object type
 * "shop_catalog". The factory builds a localized description from the ids, shortened when the list
 * is long. In init, queue_listings is always written, and the optional catalog changes are added
 * as a JSON tree.
 */
package com.veldeza.common.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.ShopCatalogChanges;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.master.Company;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Builds a "listing_action_update" run request for shop catalogs, carrying what changed in them
 * and whether the listings are queued afterwards.
 */
public class ListingActionUpdateBuilder extends BaseRunRequestBuilder<ListingActionUpdateBuilder> {

    private boolean queueListings = false;
    private ShopCatalogChanges shopCatalogChanges = null;

    private ListingActionUpdateBuilder(Company company, Collection<Long> shopCatalogIds) {
        super(company, "shop_catalog", shopCatalogIds);
    }

    @Override
    protected ListingActionUpdateBuilder getThis() {
        return this;
    }

    /**
     * shopCatalogIds must not be null here, although build() itself accepts null ids.
     */
    public static ListingActionUpdateBuilder createForShopCatalogIds(Company company, Collection<Long> shopCatalogIds) {
        ListingActionUpdateBuilder res = new ListingActionUpdateBuilder(company, shopCatalogIds);
        String ids = shopCatalogIds.stream().map(Object::toString).collect(Collectors.joining(","));
        // Id lists longer than 100 characters are cut to their first 90 plus "...", so a
        // 120-character list shows 93 characters.
        res.description(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "Update listing actions for shop_catalogs=_shop_catalogs_", "_shop_catalogs_", ids.length() > 100 ? ids.substring(0, 90) + "..." : ids));
        return res;
    }

    public ListingActionUpdateBuilder queueListings(boolean queueListings) {
        this.queueListings = queueListings;
        return this;
    }

    public ListingActionUpdateBuilder shopCatalogChanges(ShopCatalogChanges shopCatalogChanges) {
        this.shopCatalogChanges = shopCatalogChanges;
        return this;
    }

    @Override
    protected void init(Run_request ret) {
        ObjectNode arguments = ret.getArguments();
        arguments.put("action", "update");
        // Always present, as 1 or 0.
        arguments.put("queue_listings", queueListings ? 1 : 0);
        if (shopCatalogChanges != null) {
            // The changes go through a new default ObjectMapper, so they follow its default bean
            // mapping.
            arguments.set("shop_catalog_changes", new ObjectMapper().valueToTree(shopCatalogChanges));
        }
        ret.setOperation(Run_request.OPERATION.LISTING_ACTION_UPDATE);
    }
}
