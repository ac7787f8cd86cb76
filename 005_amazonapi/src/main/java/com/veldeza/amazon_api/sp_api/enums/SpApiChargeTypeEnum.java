package com.veldeza.amazon_api.sp_api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Charge types as they appear in JSON; each constant carries its wire string and the same text as
 * its Javadoc, so a wording change has to be made in both places.
 */
public enum SpApiChargeTypeEnum {

    /**
     * The selling price of the order item, equal to the selling price of the item multiplied by the quantity ordered.
     */
    PRINCIPAL("Principal", "The selling price of the order item, equal to the selling price of the item multiplied by the quantity ordered."),

    /**
     * The tax collected by the seller on the Principal.
     */
    TAX("Tax", "The tax collected by the seller on the Principal."),

    /**
     * The tax withheld on the Principal.
     */
    MARKETPLACEFACILITATORTAX_PRINCIPAL("MarketplaceFacilitatorTax-Principal", "The tax withheld on the Principal."),

    /**
     * The tax withheld on the ShippingCharge.
     */
    MARKETPLACEFACILITATORTAX_SHIPPING("MarketplaceFacilitatorTax-Shipping", "The tax withheld on the ShippingCharge."),

    /**
     * The tax withheld on the Giftwrap charge.
     */
    MARKETPLACEFACILITATORTAX_GIFTWRAP("MarketplaceFacilitatorTax-Giftwrap", "The tax withheld on the Giftwrap charge."),

    /**
     * The tax withheld on other miscellaneous charges.
     */
    MARKETPLACEFACILITATORTAX_OTHER("MarketplaceFacilitatorTax-Other", "The tax withheld on other miscellaneous charges."),

    /**
     * The promotional discount for an order item.
     */
    DISCOUNT("Discount", "The promotional discount for an order item."),

    /**
     * The tax amount deducted for promotional rebates.
     */
    TAXDISCOUNT("TaxDiscount", "The tax amount deducted for promotional rebates."),

    /**
     * The COD charge for an order item.
     */
    CODITEMCHARGE("CODItemCharge", "The COD charge for an order item."),

    /**
     * The tax collected by the seller on a CODItemCharge.
     */
    CODITEMTAXCHARGE("CODItemTaxCharge", "The tax collected by the seller on a CODItemCharge."),

    /**
     * The COD charge for an order.
     */
    CODORDERCHARGE("CODOrderCharge", "The COD charge for an order."),

    /**
     * The tax collected by the seller on a CODOrderCharge.
     */
    CODORDERTAXCHARGE("CODOrderTaxCharge", "The tax collected by the seller on a CODOrderCharge."),

    /**
     * Shipping charges for a COD order.
     */
    CODSHIPPINGCHARGE("CODShippingCharge", "Shipping charges for a COD order."),

    /**
     * The tax collected by the seller on a CODShippingCharge.
     */
    CODSHIPPINGTAXCHARGE("CODShippingTaxCharge", "The tax collected by the seller on a CODShippingCharge."),

    /**
     * The shipping charge.
     */
    SHIPPINGCHARGE("ShippingCharge", "The shipping charge."),

    /**
     * The tax collected by the seller on a ShippingCharge.
     */
    SHIPPINGTAX("ShippingTax", "The tax collected by the seller on a ShippingCharge."),

    /**
     * The amount given to a buyer as a gesture of goodwill or to compensate for pain and suffering in the buying experience.
     */
    GOODWILL("Goodwill", "The amount given to a buyer as a gesture of goodwill or to compensate for pain and suffering in the buying experience."),

    /**
     * The gift wrap charge.
     */
    GIFTWRAP("Giftwrap", "The gift wrap charge."),

    /**
     * The tax collected by the seller on a Giftwrap charge.
     */
    GIFTWRAPTAX("GiftwrapTax", "The tax collected by the seller on a Giftwrap charge."),

    /**
     * The charge applied to the buyer when returning a product in certain categories.
     */
    RESTOCKINGFEE("RestockingFee", "The charge applied to the buyer when returning a product in certain categories."),

    /**
     * The amount given to the buyer to compensate for shipping the item back in the event we are at fault.
     */
    RETURNSHIPPING("ReturnShipping", "The amount given to the buyer to compensate for shipping the item back in the event we are at fault."),

    /**
     * The value of Amazon Points deducted from the refund if the buyer does not have enough Amazon Points to cover the deduction.
     */
    POINTSFEE("PointsFee", "The value of Amazon Points deducted from the refund if the buyer does not have enough Amazon Points to cover the deduction."),

    /**
     * A generic bad debt deduction.
     */
    GENERICDEDUCTION("GenericDeduction", "A generic bad debt deduction."),

    /**
     * The compensation for return shipping when a buyer receives the wrong item, requests a free replacement, and returns the incorrect item.
     */
    FREEREPLACEMENTRETURNSHIPPING("FreeReplacementReturnShipping", "The compensation for return shipping when a buyer receives the wrong item, requests a free replacement, and returns the incorrect item."),

    /**
     * The fee collected for certain payment methods in certain marketplaces.
     */
    PAYMENTMETHODFEE("PaymentMethodFee", "The fee collected for certain payment methods in certain marketplaces."),

    /**
     * The export duty that is charged when an item is shipped to an international destination as part of the Amazon Global program.
     */
    EXPORTCHARGE("ExportCharge", "The export duty that is charged when an item is shipped to an international destination as part of the Amazon Global program."),

    /**
     * The SAFE-T claim amount for the item.
     */
    SAFE_TREIMBURSEMENT("SAFE-Treimbursement", "The SAFE-T claim amount for the item."),

    /**
     * Tax Collected at Source (TCS) for Central Goods and Services Tax (CGST).
     */
    TCS_CGST("TCS-CGST", "Tax Collected at Source (TCS) for Central Goods and Services Tax (CGST)."),

    /**
     * Tax Collected at Source for State Goods and Services Tax (SGST).
     */
    TCS_SGST("TCS-SGST", "Tax Collected at Source for State Goods and Services Tax (SGST)."),

    /**
     * Tax Collected at Source for Integrated Goods and Services Tax (IGST).
     */
    TCS_IGST("TCS-IGST", "Tax Collected at Source for Integrated Goods and Services Tax (IGST)."),

    /**
     * Tax Collected at Source for Union Territories Goods and Services Tax (UTGST).
     */
    TCS_UTGST("TCS-UTGST", "Tax Collected at Source for Union Territories Goods and Services Tax (UTGST)."),
    /**
     * The lone semicolon ends the constant list, so a new constant can be added above it with a
     * trailing comma and no other edit.
     */
    ;

    private final String value;
    /**
     * The description is only exposed through getDescription and is never written to JSON; only
     * value takes part in serialization.
     */
    private final String description;

    SpApiChargeTypeEnum(String value, String description) {
        this.value = value;
        this.description = description;
    }


    public String getDescription() {
        return description;
    }

    /**
     * Jackson writes this string instead of the constant name, so SAFE_TREIMBURSEMENT goes out as
     * "SAFE-Treimbursement" and TCS_CGST as "TCS-CGST".
     */
    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Jackson reads through this method, so the string must match a value exactly, case included:
     * "Principal" maps to PRINCIPAL, while "principal" does not.
     */
    @JsonCreator
    public static SpApiChargeTypeEnum fromValue(String text) {
        for (SpApiChargeTypeEnum b : SpApiChargeTypeEnum.values()) {
            // String.valueOf guards nothing here, because every value is a non-null literal; a
            // null text simply matches no constant.
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        // An unknown or null charge type gives null rather than an exception, so callers must
        // check for null before using the result.
        return null;
    }

}
