/*
 * Maps the JSON report of an offer integration package: an overall state, an error count and one
 * page of per-offer logs, each listing property-level errors. Keys are snake_case, unknown keys
 * are skipped, and nulls are left out when written. There are only getters, so the objects are
 * read-only once Jackson fills them.
 */
package com.veldeza.marketplace.cdiscount;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GetOffersXmlResponse {

    public enum IntegrationState {
        CreatedFromExcelFile,
        Submitted,
        IntegrationPending,
        Integrated,
        Rejected,
        Submitting
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class OfferPropertyLog {
        private String logMessage;
        private String propertyCode;
        private String propertyError;

        public String getLogMessage() {
            return logMessage;
        }

        public String getPropertyCode() {
            return propertyCode;
        }

        public String getPropertyError() {
            return propertyError;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class OfferLog {
        /**
         * Kept as a plain string rather than an enum, so any status text the service sends is
         * accepted.
         */
        private String offerIntegrationStatus;
        private String sellerProductId;
        private List<OfferPropertyLog> propertyList;

        public String getOfferIntegrationStatus() {
            return offerIntegrationStatus;
        }

        public String getSellerProductId() {
            return sellerProductId;
        }

        public List<OfferPropertyLog> getPropertyList() {
            return propertyList;
        }

        /**
         * Scans this offer's property logs for an entry whose code equals property and whose error
         * equals error; note that error comes first in the argument list. With entries (Price,
         * Missing) and (Ean, Invalid), the call ("Invalid", "Ean") returns true at the second
         * entry, and an empty list gives false. The list and each entry's code and error must be
         * non-null, because equals is called on them. JsonIgnore keeps Jackson from treating the
         * method as a property.
         */
        @JsonIgnore
        public boolean hasErrorForProperty(String error, String property) {
            for (OfferPropertyLog offerPropertyLog : propertyList) {
                if (offerPropertyLog.getPropertyCode().equals(property)
                        && offerPropertyLog.getPropertyError().equals(error))
                    return true;
            }
            return false;
        }
    }

    private IntegrationState integrationState;
    /**
     * These primitive ints read as 0 when their key is absent.
     */
    private int numberOfErrors;
    private List<OfferLog> offerLogPagedList;
    private int page;
    private int countByPage;
    private int totalLogsCount;

    public IntegrationState getIntegrationState() {
        return integrationState;
    }

    public int getNumberOfErrors() {
        return numberOfErrors;
    }

    public List<OfferLog> getOfferLogPagedList() {
        return offerLogPagedList;
    }

    public int getPage() {
        return page;
    }

    public int getCountByPage() {
        return countByPage;
    }

    public int getTotalLogsCount() {
        return totalLogsCount;
    }

}
