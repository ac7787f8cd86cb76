/*
 * Wraps a listing's driver-data JSON object and gives typed access to it through the keys held by
 * the Property enum, then writes the whole object back to the listing as a string with update. The
 * save methods record a request or response payload through store, stamp the matching date field
 * and set run_request_id only when a non-zero id is given. cleanResponseStatus removes the
 * response fields so a new response can be recorded. isPendingCheckExpired compares the stored
 * pending-check date with a cutoff it computes from the current time. History entries are built
 * here and handed to the parent's addHistoryDriver.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Sets;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.company.Listing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for use for listing's driver data JSON field. use this to store/retrieve various properties used by a driver.
 * 
 */
public class ListingDriverData extends DriverInfoWithHistory<Listing> {

    private static final Logger logger = LoggerFactory.getLogger(ListingDriverData.class);

    /**
     * Each constant maps to the JSON field name used inside the driver data, and every accessor
     * below goes through getKey, so changing a key string changes which stored field is read or
     * written.
     */
    public static enum Property {
        REQUEST_PAYLOAD("request_payload"),
        REQUEST_DATE("request_date"),
        RESPONSE_PAYLOAD("response_payload"),
        RESPONSE_DATE("response_date"),
        REQUESTID("requestId"),
        LISTING_ROW("listing_row"),
        RUN_REQUEST_ID("run_request_id"),
        OFFER_PACKAGE("offer_package"),
        PACKAGE_ID("package_id"),

        NOT_EMPTY("something_in_driver_data"),

        LEGACY_DATA("legacy_data"),

        PENDING_CHECK("pending_check"),

        PENDING_CHECK_DATE("pending_check_date"),

        LAST_RECONCILIATION_ACTION("last_reconciliation_action"),

        LAST_ACTION("last_action");

        private String key;

        private Property(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public ListingDriverData(ObjectNode data) {
        super(data);
    }

    public ListingDriverData(Listing listing) {
        super(listing.getDriver_data());
    }

    /**
     * store this object into the listing.
     * 
     * @param listing
     */
    public void update(Listing listing) {
        try {
            // If serialization fails, the listing keeps its previous driver_data; the error is
            // only logged with the listing id and data, not rethrown.
            listing.setDriver_data(om.writeValueAsString(data));
        } catch (Exception ex) {
            logger.error("Unable to update entity json {}: {} ", listing.getId(), data);
        }
    }

    public <T> T get(Property prop, T value) {
        return getProperty(prop.getKey(), value);
    }

    public <T> void set(Property prop, T value) {
        setProperty(prop.getKey(), value);
    }

    public Boolean has(Property prop) {
        return has(prop.getKey());
    }

    public String getIfNonNull(Property prop, String defaultValue) {
        // The hasNonNull check runs before data.get, so a missing or JSON-null field returns
        // defaultValue without reading the node.
        return hasNonNull(prop) ? data.get(prop.getKey()).asText(defaultValue) : defaultValue;
    }

    public Boolean hasNonNull(Property prop) {
        return hasNonNull(prop.getKey());
    }

    public Integer pop(Property prop, Integer value) {
        return pop(prop.getKey(), value);
    }

    public void remove(Property prop) {
        remove(prop.getKey());
    }

    public void removeList(Set<Property> props) {
        // Converts the enum set to key strings and calls the parent's set-based remove, so the
        // keys go in one call.
        super.remove(props.stream().map(Property::getKey).collect(Collectors.toSet()));
    }

    public void cleanResponseStatus() {
        // Only the response payload, response date and requestId are removed; request fields and
        // run_request_id stay.
        removeList(Sets.newHashSet(Property.RESPONSE_PAYLOAD, Property.RESPONSE_DATE, Property.REQUESTID));
    }

    public void saveResponseStatus(Long runRequestId,
            String payload,
            String fname) {
        store(Property.RESPONSE_PAYLOAD.getKey(), payload, fname);
        // A null or zero id leaves any earlier run_request_id unchanged rather than clearing it.
        if ((runRequestId != null) && (runRequestId != 0))
            set(Property.RUN_REQUEST_ID, runRequestId.toString());
        set(Property.RESPONSE_DATE, new Date().toString());
    }

    public void saveRequestStatus(Long runRequestId,
            String payload,
            String fname) {
        store(Property.REQUEST_PAYLOAD.getKey(), payload, fname);
        if ((runRequestId != null) && (runRequestId != 0))
            set(Property.RUN_REQUEST_ID, runRequestId.toString());
        set(Property.REQUEST_DATE, new Date().toString());
    }

    /**
     * The cutoff is now minus timeoutMin minutes, and the stored date is read with the cutoff as
     * its default, so a missing PENDING_CHECK_DATE counts as expired. Example with timeoutMin 30
     * at 12:00: the cutoff is 11:30, a stored 11:45 gives false and a stored 11:15 gives true. A
     * null timeoutMin throws on unboxing.
     */
    public boolean isPendingCheckExpired(Integer timeoutMin) {
        Date now = new Date();
        Date startValidity = CommonUtils.dateAddMinute(now, -timeoutMin);
        return this.get(Property.PENDING_CHECK_DATE, startValidity).getTime() <= startValidity.getTime();
    }

    public void logReconciliationEvent(String comment) {
        logHistoryDriver(HistoryRecord.Action.RECONCILIATION, comment);
    }

    public void logHistoryDriver(HistoryRecord.Action action,
            String comment) {
        try {
            HistoryRecord<Listing> entry = new HistoryRecord<>();
            entry.setAction(action);
            entry.setDateUTC(new Date());
            List<String> description = new ArrayList<>();
            description.add(comment);
            // A null or blank comment is filtered out, which leaves an empty description instead
            // of the text "null".
            entry.setDescription(description.stream().filter(StringUtils::isNotBlank).collect(Collectors.joining(",")));
            addHistoryDriver(entry);
        } catch (Exception e) {
            // Any failure while building or adding the record is logged and swallowed, so callers
            // never see it.
            ListingDriverData.logger.error("error logging history for listing ", e);
        }
    }

}
