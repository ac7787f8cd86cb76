/*
 * Computes a product's selling price on a sales channel, either by keeping a locked listing price
 * or by building one from the catalog price. The constructor fixes the currency conversion once
 * and converts the listing's last prices and the competing lowest price into catalog currency, so
 * that every repricing comparison runs in one currency. calculate either copies the locked price
 * or runs calculateResult, which applies markup, VAT, shipping, optional lowest-price repricing,
 * marketplace or PayPal fees, currency conversion and rounding, in that order. A nullable
 * TracePrice collects a readable formula and a step log next to the numbers.
 */
package com.veldeza.common.pricing;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.veldeza.common.CommonCore;
import com.veldeza.common.listing.TracePrice;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Loc_country;
import com.veldeza.common.model.json.IMarkupSetting;
import com.veldeza.common.model.json.MarkupB2bSetting;
import com.veldeza.common.model.json.ProductVariation;
import com.veldeza.common.model.json.ShopCatalogSetting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculate listing price (price, price_noshipping)
 */
public class ListingPriceCalculator {
    final static Logger logger = LoggerFactory.getLogger(ListingPriceCalculator.class);
    private static final String TRANSLATION_CONTEXT = CommonCore.TRANSLATION_CONTEXT;

    /**
     * Field names that must not be recomputed; only "price" is checked here, and when present
     * calculate returns the listing's last price unchanged.
     */
    private final Set<String> fieldsLock;
    /**
     * Listing's last published price in catalog currency, or 0 when the listing has no price; 0
     * counts as "no published price" in the lowest-price check.
     */
    private final Double listingLastPrice;
    private final Double listingLastPrice_noshipping;
    /**
     * Competing lowest price, already in catalog currency; a value of 0 or below turns
     * lowest-price repricing off in checkForUseLowesPrice.
     */
    private final double lowestPrice;
    private final Channel channel;
    /**
     * Passed on unchanged to MarketplaceFee.build, which receives the supplier rather than a
     * country.
     */
    private final Supplier<Loc_country> billingCountry;
    private final CurrencyCalculator currencyCalculator;
    private final Optional<Shipping> shipping;
    /**
     * True whenever no usable conversion rate was given and the EUR calculator is used; when
     * false, calculateResult converts the final amounts into the channel currency.
     */
    private final boolean isCurrencyEur;

    public ListingPriceCalculator(
            Channel channel,
            Supplier<Loc_country> billingCountry,
            Listing l,
            Optional<Shipping> shipping,
            double price, double price_no_shipping,
            double lowestPrice,
            Set<String> _fieldsLock,
            Double currencyRate, String catalogCurrency, String marketplaceChannelCurrency) {
        // Fails with NullPointerException at once, because calculate and the trace read the
        // channel's currency and VAT later.
        Preconditions.checkNotNull(channel);
        this.channel = channel;
        this.billingCountry = billingCountry;
        if(null == _fieldsLock) {
            // With no lock set passed in, the listing's own comma-separated lock list is used with
            // spaces removed, so "price, title" yields {"price","title"}. Repeated entries
            // collapse into one.
            fieldsLock = ImmutableSet.copyOf(l.getFields_lock().replaceAll(" ", "").split(","));
        } else {
            fieldsLock = _fieldsLock;
        }
        // A conversion is used only if the rate is present and neither 1.0 nor 0.0 and the catalog
        // currency is present and non-empty; for example rate 1.0 or an empty currency code falls
        // back to CurrencyCalculator.EUR.
        if (currencyRate != null && catalogCurrency != null && !currencyRate.equals(1.0) && !currencyRate.equals(0.0) && !catalogCurrency.equals("")) {
            isCurrencyEur = false;
            currencyCalculator = new CurrencyCalculator(currencyRate, catalogCurrency, marketplaceChannelCurrency);
        } else {
            isCurrencyEur = true;
            currencyCalculator = CurrencyCalculator.EUR;
        }
        // The listing's own price only decides whether a last price exists; the value converted is
        // the price argument, so a listing without a price yields 0 whatever was passed.
        if(null == l.getPrice()) {
            listingLastPrice = 0d;
        } else {
            listingLastPrice = currencyCalculator.fromMarketplaceChannelToCatalogCurrency(price);
        }
        if(null == l.getPrice_noshipping()) {
            listingLastPrice_noshipping = 0d;
        } else {
            listingLastPrice_noshipping = currencyCalculator.fromMarketplaceChannelToCatalogCurrency(price_no_shipping);
        }
        // Converting lowestPrice here lets calculateLowestPrice compare it directly with the last
        // price and the min price, all in catalog currency.
        this.lowestPrice = currencyCalculator.fromMarketplaceChannelToCatalogCurrency(lowestPrice);
        this.shipping = shipping;
        // Same condition as above; the six shipping prices are multiplied by the rate on the
        // Listing object itself, so the caller's listing holds the scaled values after
        // construction.
        if (currencyRate != null && catalogCurrency != null && !currencyRate.equals(1.0) && !currencyRate.equals(0.0) && !catalogCurrency.equals("")) {
            l.setPrice_shipping1(l.getPrice_shipping1() * currencyRate);
            l.setPrice_shipping2(l.getPrice_shipping2() * currencyRate);
            l.setPrice_shipping3(l.getPrice_shipping3() * currencyRate);
            l.setPrice_shipping4(l.getPrice_shipping4() * currencyRate);
            l.setPrice_shipping5(l.getPrice_shipping5() * currencyRate);
            l.setPrice_shipping6(l.getPrice_shipping6() * currencyRate);
        }
    }

    /**
     * Returns the price for product p; the locked-price branch ignores every markup, VAT and fee
     * setting except vat_exempt.
     */
    public IMarkupCalculatorResult calculate(
            Product p,
            IMarkupSetting markupSetting,
            ShopCatalogSetting shopCatalogSetting,
            Channel_category channelCategory,
            TracePrice tp) {
        IMarkupCalculatorResult result;
        if(fieldsLock.contains("price")) {
            // The stored last price is in catalog currency, so it is converted back into
            // marketplace channel currency before it is reported.
            double price = currencyCalculator.fromCatalogToMarketplaceChannelCurrency(listingLastPrice);
            if(null != tp) {
                tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria currency: _value1_", "_value1_", channel.getCurrency());
                tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria locked price: _value1_", "_value1_", price);
            }
            MarkupCalculatorResult markupCalculatorResult = new MarkupCalculatorResult(p);
            List<ProductVariation> variations = ProductVariation.parseVariations(p.getVariations());
            // One fixed price object is shared by every variation and by both price and
            // price_noshipping, so all of them report the same amount.
            ListingPriceImpl price_fixed = ListingPriceImpl.build(price);
            for (ProductVariation pv : variations) {
                markupCalculatorResult.setProductVariationPrice(pv.getSku(), price_fixed);
            }
            markupCalculatorResult.setPrice(price_fixed);
            markupCalculatorResult.setPrice_noshipping(price_fixed);
            markupCalculatorResult.setVat_exempt(markupSetting.getVat_exempt());
            result = markupCalculatorResult;
        } else {
            result = calculateResult(p, markupSetting, shopCatalogSetting, channelCategory, tp);
        }
        // Runs for both branches, so the trace's end price always matches result.getPrice().
        if(null != tp) {
            tp.setEndPrice(tp.decimalFormat(result.getPrice()));
        }
        return result;
    }

    /**
     * Builds the price step by step on a ListingPriceBucket, which carries the main amount, a
     * min-price amount and one amount per variation; each apply call moves all of them forward.
     * The lowest-price decision can end the method early with the last price, swap in the min
     * price, or replace the bucket.
     */
    private IMarkupCalculatorResult calculateResult(
            Product p,
            IMarkupSetting markupSetting,
            ShopCatalogSetting shopCatalogSetting,
            Channel_category channelCategory,
            TracePrice tp) {

        // The price getter is required because the base price comes from calling it on the
        // product.
        if(shopCatalogSetting.getMethod_get_price() == null){
            throw new RuntimeException("Error missing field name for price field");
        }
        // One markup calculator is shared by the main price and every variation, so they all get
        // the same percentage and fixed markup.
        MarkupCalculator markupCalculator = new MarkupCalculator(markupSetting.getMarkup_perc(), markupSetting.getMarkup_fixed());

        // A getter returning another type than Double fails here with a ClassCastException.
        ListingPriceImpl basePrice = ListingPriceImpl.build(shopCatalogSetting.getMethod_get_price().apply(p));

        if(null != tp) {
            tp.setStartPrice(tp.decimalFormat(basePrice.getStartingPrice()));
            tp.addToFormula(tp.getStartPrice());
            tp.addExecution(TRANSLATION_CONTEXT, "tp_execution start price: _value1_", "_value1_", tp.getStartPrice());
            tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria currency: _value1_", "_value1_", channel.getCurrency());
            tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria price field: _value1_", "_value1_", shopCatalogSetting.getPrice_field());
        }
        // Maps variation SKU to its price; a variation whose price is 0 takes the product's base
        // price, any other uses its own price, and both then receive the markup.
        Map<String, ListingPriceImpl> markupProductVariation = new HashMap<>();
        for(ProductVariation pv : ProductVariation.parseVariations(p.getVariations())) {
            if(pv.getPrice() == 0) {
                markupProductVariation.put(pv.getSku(), basePrice.with(markupCalculator));
            } else {
                markupProductVariation.put(pv.getSku(), ListingPriceImpl.build(pv.getPrice()).with(markupCalculator));
            }
        }
        // The min price uses the lowest-price percentage and fixed markup; it is only built when
        // lowest-price repricing is enabled, otherwise null is handed to basePrice.with.
        MarkupCalculator amountMinPrice;
        if(markupSetting.getUse_lowest_price()) {
            amountMinPrice = new MarkupCalculator(markupSetting.getLowest_price_markup_perc_min(), markupSetting.getLowest_price_markup_fixed());
        } else {
            amountMinPrice = null;
        }
        ListingPriceBucket listingPriceBucket = new ListingPriceBucket(
                basePrice.with(markupCalculator),
                basePrice.with(amountMinPrice),
                markupProductVariation);
        if(null != tp) {
            String markupPerc = tp.fixedFormat(markupSetting.getMarkup_perc()) + "%";
            tp.addToFormula(" + "+ markupPerc);
            // The value logged for the percentage step is the total minus the fixed markup, which
            // is the amount after only the percentage was added.
            tp.addExecution(TRANSLATION_CONTEXT, "tp_execution add markup_perc: _value1_% -> _value2_",
                    "_value1_", markupPerc,
                    "_value2_", listingPriceBucket.getAmount().getTotal() - listingPriceBucket.getAmount().getMarkupFixed());

            String markupFixed = tp.fixedFormat(markupSetting.getMarkup_fixed());
            tp.addToFormula(" + "+ markupFixed);
            tp.addExecution(TRANSLATION_CONTEXT, "tp_execution add markup_fixed: _value1_ -> _value2_", "_value1_", markupFixed, "_value2_", listingPriceBucket.getAmount().getTotal());
        }

        VatCalculator vatCalculator;
        // The product's VAT wins when it is above 0, otherwise the setting's VAT is used, and
        // negatives are clamped to 0; for example product 0 and setting 22 give 22, and product 0
        // with setting -1 gives 0.
        Double vat_perc = Math.max((p.getVat_perc() > 0 ? p.getVat_perc() : markupSetting.getVat_perc()), 0D);
        // With include_vat_price the VAT is added on top; otherwise VatAlreadyInPriceCalculator
        // treats the amount as VAT-inclusive. Both record the VAT rate that the checks below read.
        if(markupSetting.getInclude_vat_price()) {
            vatCalculator = new VatCalculator(vat_perc);
            listingPriceBucket.apply(vatCalculator);
            if(null != tp) {
                String vatPerc = "" + tp.fixedFormat(vat_perc);
                tp.addToFormula(" + "+ vatPerc);
                tp.addExecution(TRANSLATION_CONTEXT, "tp_execution add vat_perc: _value1_% -> _value2_", "_value1_", vatPerc, "_value2_", listingPriceBucket.getAmount().getTotal());
                tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria vat_perc: _value1_% _value2_", "_value1_", vatPerc, "_value2_", (p.getVat_perc() > 0 ? "(vat from catalog)" : ""));
            }
        } else {
            vatCalculator = new VatAlreadyInPriceCalculator(vat_perc);
            listingPriceBucket.apply(vatCalculator);
        }
        // Only writes a trace line; the amount is not changed here.
        if(listingPriceBucket.getAmount().getVat_perc() > 0 && listingPriceBucket.getAmount().getTotalMarkup() > 0) {
            Double vatPerc = listingPriceBucket.getAmount().getVat_perc();
            if(null != tp) {
                tp.addExecution(TRANSLATION_CONTEXT, "tp_execution add vat_perc for markup added: _value1_% -> _value2_", "_value1_", vatPerc, "_value2_", listingPriceBucket.getAmount().getTotal());
            }
        }

        // Shipping is applied after VAT and before fees, so marketplace fees are computed on an
        // amount that already includes any shipping folded into the price.
        if(shipping.isPresent()) {
            listingPriceBucket.apply(shipping.get());
            if(null != tp) {
                tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria shipping fee cost: _value1_", "_value1_", shipping.get().getCost_shipping());
                if(shipping.get().isShipping_fee_in_product_price()) {
                    tp.addToFormula(" + " + tp.decimalFormat(shipping.get()._getPrice_shipping()));
                    tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria shipping fee in price");
                    tp.addExecution(TRANSLATION_CONTEXT, "tp_execution shipping fee in price: _value1_ -> _value2_", "_value1_", tp.decimalFormat(shipping.get()._getPrice_shipping()), "_value2_", listingPriceBucket.getAmount().getTotal());
                } else {
                    tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria shipping fee outside price");
                }
            }
        }

        // PayPal values are 0 unless include_paypal_fee is set; they are passed into the fee
        // builders below rather than applied separately.
        double paypalPerc;
        double paypalFixedFee;
        if(markupSetting.getInclude_paypal_fee()) {
            paypalPerc = markupSetting.getPaypal_perc();
            paypalFixedFee = markupSetting.getPaypal_fixed();
            if(null != tp) {
                tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria paypal fee perc: _value1_%, fixed: _value2_", "_value1_", tp.fixedFormat(markupSetting.getPaypal_perc()), "_value2_", tp.fixedFormat(markupSetting.getPaypal_fixed()));
            }
        } else {
            paypalPerc = 0;
            paypalFixedFee = 0;
        }
        // VAT used for the fee calculation: 0 for VAT-exempt sellers, the channel's VAT when the
        // product VAT resolved to 0, else the product VAT; for example vat_perc 0 on a channel
        // with 20 gives 20.
        double channelVat;
        if(markupSetting.getVat_exempt()) {
            channelVat = 0;
        } else if(vat_perc <= 0) {
            channelVat = channel.getVat();
        } else {
            channelVat = vat_perc;
        }
        Optional<MarketplaceFee> marketplaceFee;
        Optional<MarketplaceFee> paypalFee;
        // With marketplace fees enabled the PayPal values go into that fee and paypalFee stays
        // empty, so PayPal is never charged twice; otherwise a PayPal-only fee with no channel
        // category is built if PayPal fees are enabled.
        if(markupSetting.getInclude_marketplace_fee()) {
            if(currencyCalculator != null){
                marketplaceFee = Optional.of(MarketplaceFee.build(channelCategory, channelVat, markupSetting, billingCountry, paypalPerc, paypalFixedFee,
                        currencyCalculator.getFromCatalogToMarketplaceChannelCurrencyRatio()));
            } else {
                marketplaceFee = Optional.of(MarketplaceFee.build(channelCategory, channelVat, markupSetting, billingCountry, paypalPerc, paypalFixedFee, 1));
            }
            paypalFee = Optional.empty();
        } else {
            marketplaceFee = Optional.empty();
            if(markupSetting.getInclude_paypal_fee()) {
                if(currencyCalculator != null){
                    paypalFee = Optional.of(MarketplaceFee.build(null, channelVat, markupSetting, billingCountry, paypalPerc, paypalFixedFee,
                            currencyCalculator.getFromCatalogToMarketplaceChannelCurrencyRatio()));
                } else {
                    paypalFee = Optional.of(MarketplaceFee.build(null, channelVat, markupSetting, billingCountry, paypalPerc, paypalFixedFee, 1));
                }
            } else {
                paypalFee = Optional.empty();
            }
        }

        // Remembers that repricing ran, so the rounding trace can warn that a rounding option may
        // move the price off the repriced value.
        boolean lowestPriceCheck = false;
        if(checkForUseLowesPrice(markupSetting, p, tp)) {
            lowestPriceCheck = true;
            RepricingResult lowestPriceResult = calculateLowestPrice(marketplaceFee, markupSetting, listingPriceBucket, tp);
            // Keeping the last price returns early, skipping fees, currency conversion and
            // rounding below; the fixed prices carry zero markup and treat VAT as already
            // included.
            if (lowestPriceResult.getType() == RepricingResult.RepricingResultType.useLastPrice) {
                double price = lowestPriceResult.getPrice();
                double price_no_shipping = lowestPriceResult.getPrice_noshipping();
                MarkupCalculator markupCalculator1 = MarkupCalculator.ZERO;
                VatAlreadyInPriceCalculator _vatCalculator = new VatAlreadyInPriceCalculator(vatCalculator.getVat_perc());
                MarketplaceFeeDelta feeDelta;
                if (marketplaceFee.isPresent()) {
                    // A zero fee delta with the marketplace fee attached keeps fee information on
                    // the fixed price without adding any fee amount.
                    feeDelta = new MarketplaceFeeDelta(0, marketplaceFee.get());
                } else {
                    feeDelta = null;
                }
                final ListingPrice lastPrice;
                final ListingPrice lastprice_noshipping;
                // When shipping is part of the product price, the shipping charge is subtracted
                // before it is passed with the Shipping object; for example last price 50 with
                // shipping 5 gives 45. The no-shipping price then uses the stored price_noshipping
                // with no Shipping.
                if (shipping.isPresent() && shipping.get().isShipping_fee_in_product_price()) {
                    lastPrice = new FixedListingPrice(listingPriceBucket.getBasePrice(), price - shipping.get()._getPrice_shipping(), markupCalculator1, _vatCalculator, shipping.get(), feeDelta,
                            currencyCalculator, null);
                    lastprice_noshipping = new FixedListingPrice(listingPriceBucket.getBasePrice(), price_no_shipping, markupCalculator1, _vatCalculator, null, feeDelta,
                            currencyCalculator, null);
                } else {
                    lastPrice = new FixedListingPrice(listingPriceBucket.getBasePrice(), price, markupCalculator1, _vatCalculator, shipping.orElse(null), feeDelta,
                            currencyCalculator, null);
                    // Without shipping folded in, both results share one object, so price and
                    // price_noshipping are equal.
                    lastprice_noshipping = lastPrice;
                }
                return new UseLastPriceResult(lastPrice, lastprice_noshipping, shipping, currencyCalculator);
            } else if(lowestPriceResult.getType() == RepricingResult.RepricingResultType.useMinPrice) {
                // Only the useMinPrice, usePriceFromLowestPrice and useLastPrice results of
                // calculateLowestPrice are handled; any other type ends in IllegalStateException.
                listingPriceBucket.useMinPriceAsMainPrice();
            } else if(lowestPriceResult.getType() == RepricingResult.RepricingResultType.usePriceFromLowestPrice) {
                // createForLowestPrice returns a new bucket, so the local variable is reassigned
                // and every later step works on the repriced bucket.
                listingPriceBucket = listingPriceBucket.createForLowestPrice(lowestPriceResult.getPrice());
            } else {
                throw new IllegalStateException();
            }
        }

        // The fee is skipped when the bucket already carries a fee delta, for example after
        // calculateLowestPrice added it before the check, so it is not added twice. get() holds
        // because marketplaceFee is always present when include_marketplace_fee is set.
        if(markupSetting.getInclude_marketplace_fee() && !listingPriceBucket.hasMarketplaceFeeDelta())
        {
            listingPriceBucket.apply(marketplaceFee.get(), tp);
            if(null != tp) {
                tp.addToFormula(" + " + tp.decimalFormat(listingPriceBucket.getAmount().getFeeDelta()));
                    tp.addExecution(TRANSLATION_CONTEXT, "tp_execution add marketplace fee _value1_ -> _value2_", "_value1_", tp.decimalFormat(listingPriceBucket.getAmount().getFeeDelta()), "_value2_", listingPriceBucket.getAmount().getTotal());
            }
        } else if(markupSetting.getInclude_paypal_fee() && paypalFee.isPresent())
        {
            listingPriceBucket.apply(paypalFee.get(), tp);
        }

        if(null != tp) {
            tp.addToFormula(" = " + tp.decimalFormat(listingPriceBucket.getAmount().getTotal()));
        }
        // Conversion happens after every fee and markup step, so all earlier arithmetic runs in
        // catalog currency and only the final amounts are in marketplace channel currency.
        if(!isCurrencyEur) {
            Double startPrice = listingPriceBucket.getAmount().getTotal();
            listingPriceBucket.applyCurrency(currencyCalculator);
            if(null != tp){
                tp.addToFormula(", " + currencyCalculator.getMarketplaceChannelCurrency() + " -> " + channel.getCurrency());
                tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria currency rate: _value1_", "_value1_", currencyCalculator.getFromCatalogToMarketplaceChannelCurrencyRatio());
                tp.addExecution(TRANSLATION_CONTEXT, "tp_execution currency conversion: _value1_ _currency1_ -> _value2_ _currency2_",
                        "_value1_", startPrice, "_currency1_", currencyCalculator.getCatalogCurrency(),
                        "_value2_", listingPriceBucket.getAmount().getTotal(), "_currency2_", currencyCalculator.getMarketplaceChannelCurrency());
            }
        }
        // Rounding runs last, after conversion, so the rounded figure is in the channel currency
        // that is published.
        RoundingCalculator roundingCalculator = new RoundingCalculator(markupSetting);
        listingPriceBucket.applyRounding(roundingCalculator);
        if(null != tp) {
            if(markupSetting.getRound_decimal_up()) {
                tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria round to decimal below next integer");
                tp.addToFormula(" ~ " + tp.decimalFormat(listingPriceBucket.getAmount().getTotal()));
                if (lowestPriceCheck) {
                    tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria price from lowest price may not work with chosen rounding option");
                }
            } else {
                tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria round to nearest decimal");
                tp.addToFormula(" ~ " + tp.decimalFormat(listingPriceBucket.getAmount().getTotal()));
                // Repriced values come from subtraction on the lowest price, so rounding with
                // fewer than 2 decimals can push them back above the target; this only adds a
                // trace warning.
                if (lowestPriceCheck && markupSetting.getDigitFactor() < 2) {
                    tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria price from lowest price may not work with chosen rounding option, must use 2 decimals");
                }
            }
        }

        if(null != tp) {
            tp.addExecution(TRANSLATION_CONTEXT, "tp_criteria perform decimal rounding: _value1_", "_value1_", listingPriceBucket.getAmount().getTotal());
            tp.addExecution(TRANSLATION_CONTEXT, "tp_execution fee_message");
        }
        MarkupCalculatorResult result = new MarkupCalculatorResult(p);
        result.setPrice(listingPriceBucket.getAmount());
        result.setPrice_noshipping(listingPriceBucket.getPriceNoShipping());
        // The no-reprice amount is stored next to the final price, so callers receive both.
        result.setNoReprice(listingPriceBucket.getNoRepricingAmount());
        result.setVat_perc(listingPriceBucket.getAmount().getVat_perc());
        result.setVat_exempt(markupSetting.getVat_exempt());
        // Variation prices are copied from the bucket, so they have the same VAT, shipping, fee,
        // currency and rounding steps as the main price.
        for(Map.Entry<String,ListingPriceImpl> e : listingPriceBucket.getMarkupProductVariation().entrySet()) {
            result.setProductVariationPrice(e.getKey(), e.getValue());
        }
        return result;
    }

    //check for price from lowest
    private boolean checkForUseLowesPrice(IMarkupSetting markupSetting, Product p, TracePrice tp) {
        if(!markupSetting.getUse_lowest_price()) {
            return false;
        }
        if(!Set.of("", "new", "none").contains(p.getCondition_code())) {
            return false;
        }
        // Boolean.TRUE.equals treats a null setting as false, so only an explicit true disables
        // the lowest price.
        if(Boolean.TRUE.equals(markupSetting.getNot_apply_lowest_price())) {
            if(null != tp) {
                tp.addExecution(TRANSLATION_CONTEXT, "tp_execution lowest_price downloaded but not applyed due to catalog settings");
            }
            return false;
        }
        if(lowestPrice <= 0) {
            if(null != tp) {
                tp.addExecution(TRANSLATION_CONTEXT, "tp_execution price missing lowest_price, perhaps asin is not set");
            }
            return false;
        }
        return true;
    }

    //decide whether to keep the last price, use the min price or the price derived from the lowest price
    private RepricingResult calculateLowestPrice(
            Optional<MarketplaceFee> marketplaceFee,
            IMarkupSetting markupSetting,
            ListingPriceBucket listingPriceBucket,
            TracePrice tp) {
        Double priceFromLowestPrice;
        priceFromLowestPrice = 0d;
        if(null != tp) {
            tp.addCriteria(TRANSLATION_CONTEXT, "tp_criteria check for lowest price _value1_","_value1_", lowestPrice);
        }

        // Adding the fee before the check makes the min-price comparison include fees; the bucket
        // is changed in place, which the caller detects through hasMarketplaceFeeDelta. minPrice
        // is read first only so the trace can show the value before the fee.
        if(markupSetting.getLowest_price_include_fee_before_check() && markupSetting.getInclude_marketplace_fee()) {
            double minPrice = listingPriceBucket.getAmountMinPrice().getTotal();
            listingPriceBucket.apply(marketplaceFee.get(), tp);
            if(null != tp) {
                tp.addToFormula(" + " + tp.decimalFormat(listingPriceBucket.getAmount().getFeeDelta()));
                tp.addExecution(TRANSLATION_CONTEXT, "tp_execution add marketplace fee before lowest price check: _value1_ -> _value2_",
                        "_value1_", listingPriceBucket.getAmount().getFeeDelta(),
                        "_value2_", listingPriceBucket.getAmount().getTotal());
            }
            if(null != tp) {
                tp.addExecution(TRANSLATION_CONTEXT, "tp_execution add marketplace fee to min price: _value1_ + _value2_ -> _value3_",
                        "_value1_", listingPriceBucket.getAmountMinPrice().getFeeDelta(),
                        "_value2_", minPrice,
                        "_value3_", listingPriceBucket.getAmountMinPrice().getTotal());
            }
        }

        if(listingLastPrice <= 0 || listingLastPrice > lowestPrice) {
            //no published price or published price above lowest price: try to reprice

            Double basePrice = listingPriceBucket.getAmount().getStartingPrice();
            // The lowest price minus a fixed step minus a percentage of its gap to the base price;
            // for example lowest 100, base 60, fixed step 1 and 10 percent give 100 - 1 - 40 * 10
            // / 100 = 95.
            priceFromLowestPrice = lowestPrice
                    - markupSetting.getLowest_price_step_fixed()
                    - ((lowestPrice - basePrice)  * markupSetting.getLowest_price_step_perc() /100.00d);

            if(null != tp) {
                if(listingLastPrice > 0) {
                    tp.addExecution(TRANSLATION_CONTEXT, "tp_execution try go below lowest price because _value1_ > _value2_" , "_value1_", listingLastPrice, "_value2_", lowestPrice);
                } else {
                    tp.addExecution(TRANSLATION_CONTEXT, "tp_execution try go below lowest price because there's no previuous published price");
                }

                String lowestPriceFormula = tp.fixedFormat(lowestPrice) +
                        " - " + tp.fixedFormat(markupSetting.getLowest_price_step_fixed()) +
                        " - (" + tp.fixedFormat(lowestPrice) + " - " + tp.fixedFormat(basePrice) + ")" +
                        " * " + tp.fixedFormat(markupSetting.getLowest_price_step_perc()) +
                        " /100";
                tp.addExecution(TRANSLATION_CONTEXT, "tp_execution price from lowest price: _value1_ = _value2_" ,"_value1_", lowestPriceFormula, "_value2_", tp.decimalFormat(priceFromLowestPrice));
            }
            // With the example result 95, a min price of 97 gives useMinPrice and a min price of
            // 95 or less gives usePriceFromLowestPrice(95); equality counts as allowed.
            if(listingPriceBucket.getAmountMinPrice().getTotal() > priceFromLowestPrice) {
                if(null != tp) {
                    tp.addExecution(TRANSLATION_CONTEXT, "tp_execution price from lowest price failed because (min allowed) _value1_ > (calculated price) _value2_ ",
                            "_value1_", tp.fixedFormat(listingPriceBucket.getAmountMinPrice().getTotal()),
                            "_value2_", tp.fixedFormat(priceFromLowestPrice));
                    tp.addToFormula(" => " + tp.decimalFormat(listingPriceBucket.getAmountMinPrice().getTotal()));
                }
                return RepricingResult.useMinPrice();
            } else {
                if(null != tp){
                    tp.addToFormula(" = > " + tp.decimalFormat(priceFromLowestPrice));
                    tp.addExecution(TRANSLATION_CONTEXT, "tp_execution price from lowest price ok because (min allowed) _value1_ < (calculated price) _value2_",
                            "_value1_", tp.fixedFormat(listingPriceBucket.getAmountMinPrice().getTotal()),
                            "_value2_", tp.fixedFormat(priceFromLowestPrice));
                }
                return RepricingResult.usePriceFromLowestPrice(priceFromLowestPrice);
            }
        } else if(listingPriceBucket.getAmountMinPrice().getTotal() <= listingLastPrice) {
            //last price already at or below lowest price and not under min
            if(null != tp) {
                tp.addExecution(TRANSLATION_CONTEXT, "tp_execution price is already lowest price _listingLastPrice_ < _lowestPrice_"
                        ,"_listingLastPrice_", listingLastPrice
                        ,"_lowestPrice_", lowestPrice);
            }
            return RepricingResult.useLastPrice(listingLastPrice, listingLastPrice_noshipping);
        } else {
            // The last price is below the min price, for example last 90 with min 95, so the min
            // price is used even though the last price already beat the lowest price.
            if(null != tp) {
                tp.addExecution(TRANSLATION_CONTEXT, "tp_execution price from lowest price failed because (min allowed) _value1_ > (current published price) _value2_ ",
                        "_value1_", tp.fixedFormat(listingPriceBucket.getAmountMinPrice().getTotal()),
                        "_value2_", tp.fixedFormat(listingLastPrice));
                tp.addToFormula(" => " + tp.decimalFormat(listingPriceBucket.getAmountMinPrice().getTotal()));
            }
            return RepricingResult.useMinPrice();
        }
    }

    /**
     * Wraps an already computed result with the B2B setting; no price step is run again here.
     */
    public IMarkupCalculatorResultB2B calculateB2B(IMarkupCalculatorResult result, MarkupB2bSetting markupSetting) {
        return new IMarkupCalculatorResultB2B(result, markupSetting);
    }

}
