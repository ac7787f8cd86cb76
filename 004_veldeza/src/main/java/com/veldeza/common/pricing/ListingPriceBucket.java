/*
 * Keeps a listing's main price together with an optional minimum price, a pre-shipping price, an
 * un-repriced price and per-SKU variation prices, and runs each pricing step over all of them so
 * they stay in step. The VAT, fee, currency and rounding steps replace every non-null price with
 * the transformed copy that the price object returns, and mutate the bucket in place. The shipping
 * step may first store the pre-shipping price, which later steps then carry along.
 * useMinPriceAsMainPrice and createForLowestPrice swap in a different main price and keep the
 * previous one as the no-repricing amount.
 */
package com.veldeza.common.pricing;

import com.google.common.base.Preconditions;
import com.veldeza.common.listing.TracePrice;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ListingPriceBucket {
  /**
   * Main price used for fees and totals; useMinPriceAsMainPrice replaces it with a copy of the
   * minimum price.
   */
  private ListingPriceImpl amount;
  private ListingPriceImpl amountMinPrice;
  /**
   * Null unless apply(Shipping) folded a positive shipping fee into the product price;
   * getPriceNoShipping then falls back to amount.
   */
  private ListingPriceImpl price_no_shipping;
  /**
   * Main price from before a min-price swap or a repricing; null until one of those happens.
   */
  private ListingPriceImpl noRepricingAmount;
  /**
   * Variation prices keyed by SKU; the constructor and the getter both copy, so outside maps never
   * share this instance.
   */
  private final Map<String, ListingPriceImpl> markupProductVariation;

  public ListingPriceBucket(ListingPriceImpl amount, ListingPriceImpl amountMinPrice, Map<String, ListingPriceImpl> markupProductVariation) {
    this.amount = amount;
    this.amountMinPrice = amountMinPrice;
    this.price_no_shipping = null;
    this.noRepricingAmount = null;
    this.markupProductVariation = new HashMap<>(markupProductVariation);
  }

  public ListingPriceImpl getAmount() {
    return amount;
  }

  public Map<String, ListingPriceImpl> getMarkupProductVariation() {
    return new HashMap<>(markupProductVariation);
  }

  public Double getBasePrice() {
    return amount.getStartingPrice();
  }

  public ListingPriceImpl getPriceNoShipping() {
    if ( price_no_shipping == null ) {
      return amount;
    }
    return price_no_shipping;
  }

  /**
   * Fails with IllegalArgumentException when no minimum price was given; clone gives amount its
   * own instance instead of sharing it with amountMinPrice.
   */
  public void useMinPriceAsMainPrice() {
    Preconditions.checkArgument(amountMinPrice != null);
    noRepricingAmount = amount;
    amount = amountMinPrice.clone();
  }

  public void apply(VatCalculator vatCalculator) {
    amount = amount.with(vatCalculator);
    if ( amountMinPrice != null ) {
      amountMinPrice = amountMinPrice.with(vatCalculator);
    }
    if ( price_no_shipping != null ) {
      price_no_shipping = price_no_shipping.with(vatCalculator);
    }
    if ( noRepricingAmount != null ) {
      noRepricingAmount = noRepricingAmount.with(vatCalculator);
    }
    // put on a key that already exists only replaces the value, so updating while iterating the
    // HashMap's entry set does not throw ConcurrentModificationException.
    for (Map.Entry<String, ListingPriceImpl> e : markupProductVariation.entrySet()) {
      String sku = e.getKey();
      markupProductVariation.put(sku, e.getValue().with(vatCalculator));
    }
  }

  public void apply(Shipping shipping) {
    Preconditions.checkNotNull(shipping);
    // A second shipping call fails only when the first one kept a pre-shipping price.
    Preconditions.checkState(price_no_shipping == null);
    // Example: with a shipping price of 5 included in the product price, the old amount is kept
    // here before shipping is added; with 0 shipping or shipping billed separately, the field
    // stays null.
    if ( shipping._getPrice_shipping() > 0 && shipping.isShipping_fee_in_product_price()) {
      // keep the price before shipping is folded into the product price
      price_no_shipping = amount;
    }
    // price_no_shipping is deliberately not passed through shipping, since it must stay the price
    // without it.
    amount = amount.with(shipping);
    if ( amountMinPrice != null ) {
      amountMinPrice = amountMinPrice.with(shipping);
    }
    if ( noRepricingAmount != null ) {
      noRepricingAmount = noRepricingAmount.with(shipping);
    }
    for (Map.Entry<String, ListingPriceImpl> e : markupProductVariation.entrySet()) {
      String sku = e.getKey();
      markupProductVariation.put(sku, e.getValue().with(shipping));
    }
  }

  public void apply(MarketplaceFee marketplaceFee, TracePrice tp) {
    // The external shipping of the main price is read once and reused for the min, no-repricing
    // and variation fees; only the main-price fee receives the trace.
    double shipping_to_add = amount.getExternalShippingPrice();
    double fee = marketplaceFee.calculateListingMarketplaceFeeDelta("price", amount.getTotal(), shipping_to_add, tp);
    MarketplaceFeeDelta feeDelta = new MarketplaceFeeDelta(fee, marketplaceFee);
    amount = amount.with(feeDelta);

    if ( amountMinPrice != null ) {
      double minPriceFee = marketplaceFee.calculateListingMarketplaceFeeDelta("minPrice", amountMinPrice.getTotal(), shipping_to_add, null);
      MarketplaceFeeDelta minPriceFeeDelta = new MarketplaceFeeDelta(minPriceFee, marketplaceFee);
      amountMinPrice = amountMinPrice.with(minPriceFeeDelta);
    }
    if ( price_no_shipping != null ) {
      // The pre-shipping price is charged with zero shipping and the same "minPrice" label as the
      // minimum price.
      double noShippingFee = marketplaceFee.calculateListingMarketplaceFeeDelta("minPrice", price_no_shipping.getTotal(), 0.0, null);
      MarketplaceFeeDelta noShippingFeeDelta = new MarketplaceFeeDelta(noShippingFee, marketplaceFee);
      price_no_shipping = price_no_shipping.with(noShippingFeeDelta);
    }
    if ( noRepricingAmount != null ) {
      double noRepricingFee = marketplaceFee.calculateListingMarketplaceFeeDelta("noRepricing", noRepricingAmount.getTotal(), shipping_to_add, null);
      MarketplaceFeeDelta noRepricingFeeDelta = new MarketplaceFeeDelta(noRepricingFee, marketplaceFee);
      noRepricingAmount = noRepricingAmount.with(noRepricingFeeDelta);
    }
    for (Map.Entry<String, ListingPriceImpl> e : markupProductVariation.entrySet()) {
      String sku = e.getKey();
      ListingPriceImpl listingPrice = e.getValue();
      double variationFee = marketplaceFee.calculateListingMarketplaceFeeDelta("variation_price", listingPrice.getTotal(), shipping_to_add, null);
      MarketplaceFeeDelta variationFeeDelta = new MarketplaceFeeDelta(variationFee, marketplaceFee);
      markupProductVariation.put(sku, listingPrice.with(variationFeeDelta));
    }
  }

  public void applyCurrency(CurrencyCalculator currency) {
    amount = amount.withCurrency(currency);
    if ( amountMinPrice != null ) {
      amountMinPrice = amountMinPrice.withCurrency(currency);
    }
    if ( price_no_shipping != null ) {
      price_no_shipping = price_no_shipping.withCurrency(currency);
    }
    if ( noRepricingAmount != null ) {
      noRepricingAmount = noRepricingAmount.withCurrency(currency);
    }
    for (Map.Entry<String, ListingPriceImpl> e : markupProductVariation.entrySet()) {
      String sku = e.getKey();
      markupProductVariation.put(sku, e.getValue().withCurrency(currency));
    }
  }

  public void applyRounding(RoundingCalculator roundingCalculator) {
    amount = amount.withRounding(roundingCalculator);
    if ( amountMinPrice != null ) {
      amountMinPrice = amountMinPrice.withRounding(roundingCalculator);
    }
    if ( price_no_shipping != null ) {
      price_no_shipping = price_no_shipping.withRounding(roundingCalculator);
    }
    if ( noRepricingAmount != null ) {
      noRepricingAmount = noRepricingAmount.withRounding(roundingCalculator);
    }
    for (Map.Entry<String, ListingPriceImpl> e : markupProductVariation.entrySet()) {
      String sku = e.getKey();
      markupProductVariation.put(sku, e.getValue().withRounding(roundingCalculator));
    }

  }

  public ListingPriceImpl getAmountMinPrice() {
    return amountMinPrice;
  }

  public boolean hasMarketplaceFeeDelta() {
    return amount.hasMarketplaceFeeDelta();
  }

  public Optional<ListingPriceImpl> getNoRepricingAmount() {
    return Optional.ofNullable(noRepricingAmount);
  }

  public ListingPriceBucket createForLowestPrice(double price) {
    // The repriced copy becomes the new main price; the current amount is kept as the new bucket's
    // no-repricing amount.
    ListingPriceImpl lowestPriceAmount = amount.asRepriced(price);
    // The minimum price is dropped and no pre-shipping price is carried over; the constructor
    // copies the variation map.
    ListingPriceBucket res = new ListingPriceBucket(lowestPriceAmount, null, markupProductVariation);
    res.noRepricingAmount = this.amount;
    return res;
  }
}
