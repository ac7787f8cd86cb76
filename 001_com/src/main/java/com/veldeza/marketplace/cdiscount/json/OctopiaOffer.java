/*
 * Models one marketplace offer read from JSON: ids, EAN, state, prices and taxes, stock entries,
 * shipping options and offer pools. Keys are snake_case, so productEan reads product_ean and
 * cdiscountProductId reads cdiscount_product_id, and unknown keys are dropped. The nested enums
 * are matched by constant name, and the nested classes use the same Jackson settings.
 */
package com.veldeza.marketplace.cdiscount.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class OctopiaOffer {

    /**
     * Lifecycle values read from offer_state, matched by constant name.
     */
    public enum State {
        WaitingForProductActivation,
        Active,
        Inactive,
        Obsolete,
        Fulfillment
    }

    public enum ProductState {
        New,
        Used
    }

    public enum PriceAlignmentAction {
        Empty,
        Unknown,
        Align,
        DontAlign
    }

    public enum ProductPackagingUnit {
        None, // This indicates that the product is not sold by volume
        Liter,
        Kilogram,
        SquareMeter,
        CubicMeter
    }

    public enum SoldOutManagement {
        Disabled, // Do not automatically deactivate offer when there is no stock
        Enabled   // Automatically deactivate offer when there is no stock. Will reactivate when stock is added
    }

    public enum LogisticManagement {
        Auto,
        SellerOnly
        , FOD
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class OfferPool {
        private int offerPoolId;
        private String description;

        public int getOfferPoolId() {
            return offerPoolId;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * One stock entry. remaining_quantity reads as 0 when missing, so a 0 does not tell an empty
     * stock from an absent key.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Stock {
        private int remainingQuantity;

        public int getRemainingQuantity() {
            return remainingQuantity;
        }
    }

    /**
     * Has no fields, so nothing of a discount object is kept here; the class only scopes
     * DiscountType.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Discount {

        public enum DiscountType {
            Undefined,
            CorporateFlashSale,
            MarketPlaceFlashSale,
            Sales,
            MandatContract
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class ShippingInformation {

        /**
         * Filled from shipping_charges and additional_shipping_charges; as primitive doubles, a
         * missing key gives 0.0.
         */
        private double shippingCharges;
        private double additionalShippingCharges;
        private int minLeadTime;
        private String name;
        private String code;

        public double getShippingCharges() {
            return shippingCharges;
        }

        public double getAdditionalShippingCharges() {
            return additionalShippingCharges;
        }

        public int getMinLeadTime() {
            return minLeadTime;
        }

        public String getCode() {
            return code;
        }
    }

    private int offerId;
    private State offerState;
    private String cdiscountProductId;
    private String sellerProductId;
    private String productEan;
    private String parentProductId;
    private ProductState productState;
    /**
     * Boxed, so a missing condition stays null, unlike the primitive fields, which default to 0 or
     * 0.0.
     */
    private Integer productConditionId;
    private String productConditionName;
    private String displayName;
    private double price;
    /**
     * Snake_case turns ecoTax, vatRate and deaTax into eco_tax, vat_rate and dea_tax, and each
     * reads 0.0 when absent.
     */
    private double ecoTax;
    private double vatRate;
    private double deaTax;
    /**
     * The field name differs from its type: the JSON key is price_must_be_aligned, and its value
     * must match a PriceAlignmentAction constant.
     */
    private PriceAlignmentAction priceMustBeAligned;
    private double minimumPriceForPriceAlignment;
    private double bestShippingCharges;
    private ProductPackagingUnit productPackagingUnit;
    private double productPackagingUnitPrice;
    private double productPackagingValue;
    private double strikedPrice;
    /**
     * These lists stay null, not empty, when their keys are missing, so callers must check for
     * null before looping.
     */
    private List<ShippingInformation> shippingInformationList;
    private List<OfferPool> offerPoolList;
    private SoldOutManagement soldOutManagement;
    private LogisticManagement logisticManagement;
    private List<Stock> stocks;

    public State getOfferState() {
        return offerState;
    }

    public List<Stock> getStocks() {
        return stocks;
    }

    public String getSellerProductId() {
        return sellerProductId;
    }

    public double getPrice() {
        return price;
    }

    public ProductState getProductState() {
        return productState;
    }

    /**
     * Returns null when the JSON carried no condition id.
     */
    public Integer getProductConditionId() {
        return productConditionId;
    }

    public double getVatRate() {
        return vatRate;
    }

    public String getProductEan() {
        return productEan;
    }

    public String getCdiscountProductId() {
        return cdiscountProductId;
    }

    /**
     * One entry per shipping option; null if shipping_information_list was absent.
     */
    public List<ShippingInformation> getShippingInformationList() {
        return shippingInformationList;
    }
}
