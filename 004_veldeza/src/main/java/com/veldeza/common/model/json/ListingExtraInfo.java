/*
 * Wraps a listing's extra-info JSON object, lets callers set properties on it, and writes the
 * whole object back to the listing through update.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.db.company.Listing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListingExtraInfo extends ObjectNodeWrapper {

    private static final Logger logger = LoggerFactory.getLogger(ListingExtraInfo.class);

    public ListingExtraInfo(ObjectNode data) {
        super(data);
    }

    public <T> void set(String prop, T value) {
        setProperty(prop, value);
    }

    public void update(Listing listing) {
        try {
            // The node's toString gives its JSON text; a failure is logged with the listing id and
            // is not rethrown.
            listing.setExtra_info(this.data.toString());
        } catch (Exception ex) {
            logger.error("Unable to update extra_info json {}: {} ", listing.getId(), data);
        }
    }
}
