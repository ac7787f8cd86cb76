/*
 * Catalogs feed types. Each constant pairs its SP-API feed type string and its MWS string with a
 * category, a restricted flag and the content type of the upload. The values are final and are
 * read only through the getters. The SP-API and MWS strings differ only in the underscores that
 * wrap the MWS form.
 */
package com.veldeza.marketplace.amazon.enums;

public enum AmzFeedTypeEnum {
    ESTIMATED_SHIP_ORDERS( "POST_EXPECTED_SHIP_DATE_SOD_FLAT_FILE", "_POST_EXPECTED_SHIP_DATE_SOD_FLAT_FILE_",
            AmzFeedCategoryEnum.ORDER, false, "text/tab-separated-values"),

    CONFIRM_SHIPPING( "POST_FLAT_FILE_FULFILLMENT_DATA", "_POST_FLAT_FILE_FULFILLMENT_DATA_",
            AmzFeedCategoryEnum.ORDER, false, "text/tab-separated-values" ),

    CANCEL_ORDERS( "POST_FLAT_FILE_ORDER_ACKNOWLEDGEMENT_DATA", "_POST_FLAT_FILE_ORDER_ACKNOWLEDGEMENT_DATA_",
            AmzFeedCategoryEnum.ORDER, false, "text/tab-separated-values" ),

    @Deprecated CREATE_LISTINGS_NOT_IN_AMZ( "POST_FLAT_FILE_LISTINGS_DATA", "_POST_FLAT_FILE_LISTINGS_DATA_",
            AmzFeedCategoryEnum.LISTING, false, "text/tab-separated-values" ),

    @Deprecated CREATE_UPDATE_LISTINGS_IN_AMZ( "POST_FLAT_FILE_INVLOADER_DATA", "_POST_FLAT_FILE_INVLOADER_DATA_",
            AmzFeedCategoryEnum.LISTING, false, "text/tab-separated-values" ),

    ORDER_ADJUSTMENTS_FEED( "POST_PAYMENT_ADJUSTMENT_DATA", "_POST_PAYMENT_ADJUSTMENT_DATA_",
            AmzFeedCategoryEnum.ORDER, false, "text/tab-separated-values" ),

    /**
     * Has no MWS counterpart, so getMwsValue returns an empty string here. It is also the only
     * type uploaded as JSON; every other constant is a tab-separated flat file.
     */
    CREATE_UPDATE_LISTINGS_FEED( "JSON_LISTINGS_FEED", "", AmzFeedCategoryEnum.LISTING, false, "application/json" );

    private final String mwsValue;
    private final String spApiValue;
    private final AmzFeedCategoryEnum category;
    /**
     * Every constant passes false, so this boxed flag is never null for the shown constants.
     */
    private final Boolean restricted;
    private final String contentType;

    /**
     * Takes the SP-API value first and the MWS value second, the reverse of the field
     * declarations. A new constant with the two swapped would silently report the wrong string
     * from each getter.
     */
    AmzFeedTypeEnum(String spApiValue, String mwsValue, AmzFeedCategoryEnum category, Boolean restricted, String contentType ) {
        this.category = category;
        this.spApiValue = spApiValue;
        this.restricted = restricted;
        this.mwsValue = mwsValue;
        this.contentType = contentType;
    }

    /**
     * @return the category
     */
    public AmzFeedCategoryEnum getCategory() {
        return category;
    }

    /**
     * @return the restricted
     */
    public Boolean getRestricted() {
        return restricted;
    }

    /**
     * @return the MWS value
     */
    public String getMwsValue() {
        return mwsValue;
    }

    /**
     * @return the SP-API value
     */
    public String getSpApiValue() {
        return spApiValue;
    }

    public String getContentType() {
        return contentType;
    }
}
