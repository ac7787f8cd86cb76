package com.veldeza.marketplace.amazon.enums;

/**
 * Each constant maps a report status between SP-API and MWS; an empty string marks a status one
 * API lacks.
 */
public enum AzmReportProcessingStatusEnum {
    CANCELLED("CANCELLED", "_CANCELLED_"), // The report processing has been cancelled.
    DONE("DONE", "_DONE_"), // The report processing is finished.
    /**
     * No SP-API value: fromSpApiValue("") would return this constant, so an empty input is not
     * "not found".
     */
    DONE_NO_DATA("", "_DONE_NO_DATA_"), // The report processing finished with no report data.
    /**
     * No MWS value: fromMWSValue("") returns DONE_NO_DATA first, since it is declared earlier,
     * never FATAL.
     */
    FATAL("FATAL", ""), // A fatal error occurred during report processing.
    IN_PROGRESS("IN_PROGRESS", "_IN_PROGRESS_"), // The report is being processed.
    /**
     * The SP-API IN_QUEUE corresponds to the MWS _SUBMITTED_ status, so the names differ between
     * APIs.
     */
    IN_QUEUE("IN_QUEUE", "_SUBMITTED_");

    private final String mwsValue;
    private final String spApiValue;

    AzmReportProcessingStatusEnum(String spApiValue, String mwsValue) {
        this.spApiValue = spApiValue;
        this.mwsValue = mwsValue;
    }

    /**
     * Utility method to find the enum instance that corresponds to a given MWS value.
     * @param text The MWS value to search for.
     * @return The corresponding enum instance, or null if no match was found.
     */
    public static AzmReportProcessingStatusEnum fromMWSValue(String text) {
        // First match in declaration order wins; reordering constants changes which one an empty
        // string resolves to.
        for (AzmReportProcessingStatusEnum b : AzmReportProcessingStatusEnum.values()) {
            if (String.valueOf(b.mwsValue).equals(text)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Utility method to find the enum instance that corresponds to a given SP API value.
     * @param text The SP API value to search for.
     * @return The corresponding enum instance, or null if no match was found.
     */
    public static AzmReportProcessingStatusEnum fromSpApiValue(String text) {
        for (AzmReportProcessingStatusEnum b : AzmReportProcessingStatusEnum.values()) {
            if (String.valueOf(b.spApiValue).equals(text)) {
                return b;
            }
        }
        return null;
    }
}
