/*
 * Lower camel case constants, so name() yields strings such as productTypes.
 */
package com.veldeza.amazon_api.sp_api.enums;

public enum SpApiIncludeDataEnum {
    attributes,
    dimensions,
    identifiers,
    images,
    productTypes,
    relationships,
    salesRanks,
    summaries,
    vendorDetails;
}
