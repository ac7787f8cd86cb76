/*
 * Builds the purchasable_offer attribute values for a listing. buildOffers is the entry point. It
 * rounds the listing price and may add an ALL-audience offer through buildListingOffer. When B2B
 * is enabled, it also adds a B2B offer from buildB2BOffer, which reads the listing's B2B price
 * JSON and can attach a tiered quantity discount plan. Every price is wrapped as a single-entry
 * schedule through SpApiListingPrice.build.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.amazon_api.enums.ListingAudienceEnum;
import com.veldeza.amazon_api.enums.ListingDiscountTypeEnum;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.json.ListingPriceB2B;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SpApiListingPurchasableOffer {
    /**
     * The patch path for this attribute. As a static field it is not a bean property, so it never
     * appears in the offer JSON.
     */
    final public static @JsonIgnore String path = "/attributes/purchasable_offer";

    @Getter @Setter private ListingAudienceEnum audience;
    @Getter @Setter private String currency;
    /**
     * Written as a timestamp string with a literal Z suffix instead of the date-only form the
     * schedule dates use.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    @Getter @Setter private Date startAt;
    @Getter @Setter private List<SpApiListingPrice> ourPrice;
    @Getter @Setter private List<SpApiListingPrice> minimumSellerAllowedPrice;
    @Getter @Setter private List<SpApiListingPrice> maximumSellerAllowedPrice;
    @Getter @Setter private String marketplaceId;
    @Getter @Setter private List<SpApiListingPrice> discountedPrice;
    @Getter @Setter private List<SpApiListingDiscount> quantityDiscountPlan;

    /**
     * Wraps the price in a one-element list, because every price field of the offer is a list.
     */
    private static List<SpApiListingPrice> buildListingPrice(Double price) {
        List<SpApiListingPrice> result = new ArrayList<>();
        result.add(SpApiListingPrice.build(price));
        return result;
    }

    /**
     * perc is only read when allowedPrice is true. With price 100 and perc 10, the minimum becomes
     * 90 and the maximum 110. Otherwise both bounds stay null and are left out of the JSON.
     */
    public static SpApiListingPurchasableOffer buildListingOffer(Double price, String currency, String marketplaceId, Boolean allowedPrice, Double perc) {
            SpApiListingPurchasableOffer offer = new SpApiListingPurchasableOffer();
            offer.setAudience(ListingAudienceEnum.ALL);
            offer.setCurrency(currency);
            offer.setMarketplaceId(marketplaceId);
            offer.setOurPrice(SpApiListingPurchasableOffer.buildListingPrice(price));

        if(allowedPrice) {
                offer.setMinimumSellerAllowedPrice(
                        SpApiListingPurchasableOffer.buildListingPrice(price - (price * perc / 100)));
                offer.setMaximumSellerAllowedPrice(
                        SpApiListingPurchasableOffer.buildListingPrice(price + (price * perc / 100)));
        }

        return offer;
    }

    /**
     * Returns null when the listing has no B2B price data, so callers must null-check. The price
     * argument is not read here, because the B2B amount comes from the listing's B2B JSON.
     */
    public static SpApiListingPurchasableOffer buildB2BOffer(final Listing listing, final String marketplaceShippingRule, final Double price, final String currency, final String marketplaceId) throws JsonProcessingException {
        SpApiListingPurchasableOffer b2bOffer = null;

        if(!listing.getPrice_b2b().isEmpty(null)) {
            b2bOffer = new SpApiListingPurchasableOffer();
            b2bOffer.setAudience(ListingAudienceEnum.B2B);
            b2bOffer.setMarketplaceId(marketplaceId);
            b2bOffer.setCurrency(currency);
            // Converts the stored JSON tree into the typed B2B price model. A tree that does not
            // fit the model raises JsonProcessingException to the caller.
            final ListingPriceB2B listingPriceB2B
                    = new ObjectMapper().treeToValue(listing.getPrice_b2b(), ListingPriceB2B.class);
            // Like the main price, this picks the no-shipping B2B amount when a marketplace
            // shipping rule is set. It is rounded to cents, so 19.996 becomes 20.0.
            final Double b2bPrice = StringUtils.isBlank(marketplaceShippingRule)
                    ? Math.round(listingPriceB2B.getPrice() * 100.0) / 100.0
                    : Math.round(listingPriceB2B.getPrice_noshipping() * 100.0) / 100.0;
            b2bOffer.setOurPrice(SpApiListingPurchasableOffer.buildListingPrice(b2bPrice));

            if(listingPriceB2B.getDiscount_by_quantity()) {
                final ListingDiscountTypeEnum type;
                final Function<Integer, Double> toPrice;
                // For fixed discounts, each tier value is turned into an amount off the B2B price:
                // with b2bPrice 50.0 and a tier value of 45.0, the level gets 5.0. For percent
                // discounts, the stored tier percentage is passed through unchanged.
                if(listingPriceB2B.getDiscount_type() == 0) {
                    type = ListingDiscountTypeEnum.fixed;
                    toPrice = i -> b2bPrice - listingPriceB2B._getQuantity_price(i);
                }
                else {
                    type = ListingDiscountTypeEnum.percent;
                    toPrice = i -> listingPriceB2B._getQuantity_price_perc(i);
                }
                SpApiListingDiscount discount = SpApiListingDiscount.build(type);

                // The five tiers are checked one by one, and only enabled ones are added. They go
                // in tier order to the first schedule of the discount.
                if(listingPriceB2B.getQty_enabled1())
                    discount.getSchedule().get(0).addDiscountLevel(listingPriceB2B.getQty_lower_bound1(), toPrice.apply(1));
                if(listingPriceB2B.getQty_enabled2())
                    discount.getSchedule().get(0).addDiscountLevel(listingPriceB2B.getQty_lower_bound2(), toPrice.apply(2));
                if(listingPriceB2B.getQty_enabled3())
                    discount.getSchedule().get(0).addDiscountLevel(listingPriceB2B.getQty_lower_bound3(), toPrice.apply(3));
                if(listingPriceB2B.getQty_enabled4())
                    discount.getSchedule().get(0).addDiscountLevel(listingPriceB2B.getQty_lower_bound4(), toPrice.apply(4));
                if(listingPriceB2B.getQty_enabled5())
                    discount.getSchedule().get(0).addDiscountLevel(listingPriceB2B.getQty_lower_bound5(), toPrice.apply(5));

                // Attached only when quantity discounts are on. Otherwise the plan stays null and
                // is not written.
                b2bOffer.setQuantityDiscountPlan(Arrays.asList(discount));
            }
        }

        return b2bOffer;
    }

    /**
     * The ALL offer always uses the plain listing price here and never sets allowed price bounds.
     * The shipping rule only affects the B2B amount.
     */
    public static List<SpApiListingPurchasableOffer> buildOffers(final Listing listing, final String marketplaceShippingRule, final String currency, final String marketplaceId, final Boolean onlyB2Brice, final Boolean isB2bEnabled) throws Exception {

        // Rounds to cents: 10.456 becomes 1045.6 after scaling, rounds to 1046, and ends as 10.46.
        Double price = Math.round(listing.getPrice() * 100.0) / 100.0;
        // For TRY the price is replaced by a whole number: 19.4 plus 1 is 20.4, which rounds to
        // 20.0.
        if(currency.equalsIgnoreCase("TRY"))
            price = Double.valueOf(Math.round(listing.getPrice() + 1));

        final List<SpApiListingPurchasableOffer> offers = new ArrayList<>();

        // The ALL offer is added first, so when both are built the list holds ALL then B2B.
        if(!onlyB2Brice) {
            // ALL
            offers.add(SpApiListingPurchasableOffer.buildListingOffer(price, currency, marketplaceId, false, null));
        }

        if(isB2bEnabled) {
            //B2B
            final SpApiListingPurchasableOffer b2bOffer = SpApiListingPurchasableOffer.buildB2BOffer(listing, marketplaceShippingRule, price, currency, marketplaceId);
            if(b2bOffer != null)
                offers.add(b2bOffer);
        }

        return offers;
    }

    /**
     * Unlike the overload above, this one applies the shipping rule to the ALL price as well and
     * passes the allowed price range settings through.
     */
    public static List<SpApiListingPurchasableOffer> buildOffers(final Listing listing, final String marketplaceShippingRule, final String currency, final String marketplaceId, final Boolean allowedPrice, final Double perc, final Boolean onlyB2Brice, final Boolean isB2bEnabled) throws Exception {

        final Double price = StringUtils.isBlank(marketplaceShippingRule)
                ? Math.round(listing.getPrice() * 100.0) / 100.0
                : Math.round(listing.getPrice_noshipping() * 100.0) / 100.0;

        final List<SpApiListingPurchasableOffer> offers = new ArrayList<>();

        if(!onlyB2Brice) {
            // ALL
            offers.add(SpApiListingPurchasableOffer.buildListingOffer(price, currency, marketplaceId, allowedPrice, perc));
        }

        if(isB2bEnabled) {
            //B2B
            final SpApiListingPurchasableOffer b2bOffer = SpApiListingPurchasableOffer.buildB2BOffer(listing, marketplaceShippingRule, price, currency, marketplaceId);
            if(b2bOffer != null)
                offers.add(b2bOffer);
        }

        return offers;
    }
}
