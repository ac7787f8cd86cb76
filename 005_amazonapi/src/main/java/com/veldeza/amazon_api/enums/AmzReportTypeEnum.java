/*
 * Describes each supported report type in two ways: by its SP-API report name and by its MWS
 * report name, the MWS one wrapped in underscores. Each constant also carries a category, a
 * restricted flag and an optional enum class that names the report's columns. fromTypeSpApi turns
 * an SP-API report name back into a constant.
 */
package com.veldeza.amazon_api.enums;

public enum AmzReportTypeEnum {

    /**
     * Constant arguments follow the constructor's order, so the first string is the SP-API name
     * and the second is the MWS name, the reverse of the field declaration order below.
     */
    SETTLEMENT_REPORT_DATA                          ("GET_V2_SETTLEMENT_REPORT_DATA_FLAT_FILE"          , "_GET_V2_SETTLEMENT_REPORT_DATA_FLAT_FILE_"       , AmzReportCategoryEnum.SETTLEMENT  , false, null),
    ORDERS_REFUNDED                                 ("GET_FLAT_FILE_RETURNS_DATA_BY_RETURN_DATE"        , "_GET_FLAT_FILE_RETURNS_DATA_BY_RETURN_DATE_"     , AmzReportCategoryEnum.RETURNS     , false, OrderRefundedColumnEnum.class),
    ALL_LISTINGS_REPORT                             ("GET_MERCHANT_LISTINGS_ALL_DATA"                   , "_GET_MERCHANT_LISTINGS_ALL_DATA_"                , AmzReportCategoryEnum.INVENTORY   , false, null),
    INACTIVE_LISTINGS_REPORT                        ("GET_MERCHANT_LISTINGS_INACTIVE_DATA"              , "_GET_MERCHANT_LISTINGS_INACTIVE_DATA_"           , AmzReportCategoryEnum.INVENTORY   , false, null),
    INVENTORY_REPORT                                ("GET_FLAT_FILE_OPEN_LISTINGS_DATA"                 , "_GET_FLAT_FILE_OPEN_LISTINGS_DATA_"              , AmzReportCategoryEnum.INVENTORY   , false, null),
    FEEDBACK_REPORT                                 ("GET_SELLER_FEEDBACK_DATA"                         , "_GET_SELLER_FEEDBACK_DATA_"                      , AmzReportCategoryEnum.PERFORMANCE , false, null),
    BROWSE_TREE_REPORT                              ("GET_XML_BROWSE_TREE_DATA"                         , "_GET_XML_BROWSE_TREE_DATA_"                      , AmzReportCategoryEnum.BROWSE_TREE , false, null)

    ;
    private final String mwsValue;
    private final String spApiValue;
    private final AmzReportCategoryEnum category;
    /**
     * Every constant here passes false.
     */
    private final Boolean restricted;
    /**
     * This is null for every constant except ORDERS_REFUNDED, which uses OrderRefundedColumnEnum,
     * so callers must check for null before reading columns.
     */
    private final Class<? extends Enum<?>>  columns;

    AmzReportTypeEnum(String spApiValue, String mwsValue, AmzReportCategoryEnum category, Boolean restricted, Class<? extends Enum<?>>  enumClazz) {
        this.category = category;
        this.mwsValue = mwsValue;
        this.spApiValue = spApiValue;
        this.restricted = restricted;
        this.columns = enumClazz;
    }

    public AmzReportCategoryEnum getCategory() {
        return category;
    }

    public Boolean getRestricted() {
        return restricted;
    }

    public Class<? extends Enum<?>> getColumns() {
        return columns;
    }

    public String getSpApiValue() {
        return spApiValue;
    }

    public String getMwsValue() {
        return mwsValue;
    }


    /**
     * Matches the SP-API name only, ignoring case. For example, "get_merchant_listings_all_data"
     * gives ALL_LISTINGS_REPORT, while the MWS form "_GET_MERCHANT_LISTINGS_ALL_DATA_" gives null.
     * An unknown or null text also gives null, because equalsIgnoreCase(null) is false.
     */
    public static AmzReportTypeEnum fromTypeSpApi(String text) {
        for (AmzReportTypeEnum e : AmzReportTypeEnum.values()) {
            if (e.spApiValue.equalsIgnoreCase(text)) {
                return e;
            }
        }
        return null;
    }
}
