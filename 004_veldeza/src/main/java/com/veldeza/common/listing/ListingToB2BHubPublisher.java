/*
 * Takes an index table name or a list of excluded listing ids together with an update-action
 * context. Both methods return without doing anything.
 */
package com.veldeza.common.listing;

import java.util.List;

public class ListingToB2BHubPublisher {

    public void removeExcludedListings(String indexTable, UpdateListingAction.UpdateListingActionCtx ctx) {
    }

    public void insertExcludedListings(List<Long> excludedListings, UpdateListingAction.UpdateListingActionCtx ctx) {
    }
}
