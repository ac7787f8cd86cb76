package com.veldeza.marketplace.ebay;

import com.veldeza.marketplace.ListingBundle;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implementations return only the bundles that succeeded, so a caller can find failures as the
 * input bundles missing from the returned map.
 */
interface DoListingAction {
    /**
     * Processes the given listings and returns the successful ones together with the JSON response of the API.
     *
     * @param blds A list of ListingBundle's that we want to process.
     * @return a map of the successful blds and their corresponding JSONObject for the response
     * @throws Exception if processing fails
     */
    Map<ListingBundle, JSONObject> go(List<ListingBundle> blds) throws Exception;
}
