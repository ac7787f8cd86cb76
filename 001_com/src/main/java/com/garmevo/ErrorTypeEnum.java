/*
 * Enumerates the error categories the service can report, covering packages, files, orders and
 * order lines, sellers, quotas, refunds, discussions and configuration. Each constant carries the
 * exact XML text it is bound to. The value and fromValue methods convert between constant and text
 * without relying on the constant names.
 */
package com.garmevo;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ErrorTypeEnum")
@XmlEnum
public enum ErrorTypeEnum {

    /**
     * The XmlEnumValue text and the constructor argument repeat each other. JAXB uses the
     * annotation, while value and fromValue use the stored string, so editing one without the
     * other makes the two mappings disagree.
     */
    @XmlEnumValue("UnexpectedException")
    UNEXPECTED_EXCEPTION("UnexpectedException"),
    @XmlEnumValue("MissingField")
    MISSING_FIELD("MissingField"),
    @XmlEnumValue("PackageNotFound")
    PACKAGE_NOT_FOUND("PackageNotFound"),
    @XmlEnumValue("PackageMatchingFileError")
    PACKAGE_MATCHING_FILE_ERROR("PackageMatchingFileError"),
    @XmlEnumValue("OrderNotFound")
    ORDER_NOT_FOUND("OrderNotFound"),
    @XmlEnumValue("OrderStateIncoherent")
    ORDER_STATE_INCOHERENT("OrderStateIncoherent"),
    @XmlEnumValue("OrderLineCancelledAcceptedConflict")
    ORDER_LINE_CANCELLED_ACCEPTED_CONFLICT("OrderLineCancelledAcceptedConflict"),
    @XmlEnumValue("SellerNotFound")
    SELLER_NOT_FOUND("SellerNotFound"),
    @XmlEnumValue("InvalidFileFormat")
    INVALID_FILE_FORMAT("InvalidFileFormat"),
    @XmlEnumValue("FileAlreadySubmitted")
    FILE_ALREADY_SUBMITTED("FileAlreadySubmitted"),
    @XmlEnumValue("InvalidRequest")
    INVALID_REQUEST("InvalidRequest"),
    @XmlEnumValue("FileDownloadException")
    FILE_DOWNLOAD_EXCEPTION("FileDownloadException"),
    @XmlEnumValue("SellerNotAuthorized")
    SELLER_NOT_AUTHORIZED("SellerNotAuthorized"),
    @XmlEnumValue("OrderLineNotFound")
    ORDER_LINE_NOT_FOUND("OrderLineNotFound"),
    @XmlEnumValue("OrderLineIncoherentState")
    ORDER_LINE_INCOHERENT_STATE("OrderLineIncoherentState"),
    @XmlEnumValue("FunctionNotActive")
    FUNCTION_NOT_ACTIVE("FunctionNotActive"),
    @XmlEnumValue("OrderPriceOrQuantityError")
    ORDER_PRICE_OR_QUANTITY_ERROR("OrderPriceOrQuantityError"),
    @XmlEnumValue("OrderTrackingInformationError")
    ORDER_TRACKING_INFORMATION_ERROR("OrderTrackingInformationError"),
    @XmlEnumValue("TooManyProductsInPackageError")
    TOO_MANY_PRODUCTS_IN_PACKAGE_ERROR("TooManyProductsInPackageError"),
    @XmlEnumValue("Quota")
    QUOTA("Quota"),
    @XmlEnumValue("RefundError")
    REFUND_ERROR("RefundError"),
    @XmlEnumValue("DiscussionCreationError")
    DISCUSSION_CREATION_ERROR("DiscussionCreationError"),
    @XmlEnumValue("ConfigurationError")
    CONFIGURATION_ERROR("ConfigurationError"),
    @XmlEnumValue("OrderPartiallyCanceled")
    ORDER_PARTIALLY_CANCELED("OrderPartiallyCanceled"),
    @XmlEnumValue("OrderLineUpdateNotAuthorized")
    ORDER_LINE_UPDATE_NOT_AUTHORIZED("OrderLineUpdateNotAuthorized"),
    @XmlEnumValue("OrderUpdateNotAuthorized")
    ORDER_UPDATE_NOT_AUTHORIZED("OrderUpdateNotAuthorized"),
    /**
     * The semicolon after this constant ends the list. New constants go before it, each with the
     * same text in its annotation and its argument.
     */
    @XmlEnumValue("AskingForReturnAndRemovalNotAuthorized")
    ASKING_FOR_RETURN_AND_REMOVAL_NOT_AUTHORIZED("AskingForReturnAndRemovalNotAuthorized");
    private final String value;

    ErrorTypeEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants in declaration order and returns the first whose text equals the input
     * exactly. For example "Quota" returns QUOTA, while "QUOTA" or null finds no match and throws
     * IllegalArgumentException carrying the input.
     */
    public static ErrorTypeEnum fromValue(String v) {
        for (ErrorTypeEnum c: ErrorTypeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
