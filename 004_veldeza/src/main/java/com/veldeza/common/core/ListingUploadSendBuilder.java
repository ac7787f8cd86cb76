/*
 * Builds a listing_upload run request with the action send, aimed at a set of listing ids.
 * createForListing fills in a description. init adds only the action and the operation, so the
 * request carries no other arguments.
 */
package com.veldeza.common.core;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.master.Company;

import java.util.Collection;
import java.util.stream.Collectors;

public class ListingUploadSendBuilder extends BaseRunRequestBuilder<ListingUploadSendBuilder> {

    public ListingUploadSendBuilder(Company company, String object_type, Collection<Long> object_ids) {
        super(company, object_type, object_ids);
    }

    @Override
    protected ListingUploadSendBuilder getThis() {
        return this;
    }

    public static ListingUploadSendBuilder createForListing(Company company, Collection<Long> listingIds) {
        ListingUploadSendBuilder res = new ListingUploadSendBuilder(company, "listing", listingIds);
        // The comma-joined id list is capped for the description. Anything over 500 characters
        // keeps its first 450 characters followed by "...", so 600 characters become 453.
        String listingIdsAsString = listingIds.stream().map(Object::toString).collect(Collectors.joining(","));
        res.description(CommonUtils.jsonLocalizedMessage("CommonCore", "Send listing for type=listing, list=_idList_", "_idList_", listingIdsAsString.length() > 500 ? listingIdsAsString.substring(0, 450) + "..." : listingIdsAsString));
        return res;
    }

    @Override
    protected void init(Run_request ret) {
        ObjectNode arguments = ret.getArguments();
        arguments.put("action", "send");
        ret.setOperation("listing_upload");
    }
}
