/*
 * Computes a listing's final price from a base price and optional collaborators for markup, VAT,
 * shipping, marketplace fee delta, currency conversion and rounding. Instances never change: with,
 * withCurrency and withRounding each fill one empty slot and return a new instance, so a price is
 * assembled by chaining them from build(basePrice). getTotal adds the price parts, then converts
 * currency and rounds, and caches the result per instance. asRepriced derives a
 * RepricedListingPrice from a total chosen elsewhere, keeping shipping, currency and rounding.
 */
package com.veldeza.common.pricing;

import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.function.Supplier;

public class ListingPriceImpl implements ListingPrice {


	/**
	 * Creates a bare price with every collaborator null, so each getter that needs one returns
	 * zero, false or null; basePrice is unboxed into a primitive field and must not be null.
	 */
	public ListingPriceImpl(Double basePrice) {
		this.startingPrice = basePrice;
		this.markupCalculator = null;		 
		this.vatCalculator = null;
		this.shipping = null;
		this.feeDelta = null;
		this.currencyCalculator = null;
		this.roundingCalculator = null;
	}
	
	/**
	 * Any collaborator may be null, in which case its part of the total counts as zero or its step
	 * is skipped.
	 */
	public ListingPriceImpl(Double _basePrice, MarkupCalculator _markupCalculator, VatCalculator _vatCalculator,
			Shipping _shipping,MarketplaceFeeDelta _feeDelta,CurrencyCalculator _currencyCalculator,RoundingCalculator _roundingCalculator) {
		this.startingPrice = _basePrice;
		this.markupCalculator = _markupCalculator;		 
		this.vatCalculator = _vatCalculator;
		this.shipping = _shipping;
		this.feeDelta = _feeDelta;
		this.currencyCalculator = _currencyCalculator;
		this.roundingCalculator = _roundingCalculator;
	}
	 
	private final double startingPrice;
	
	protected final MarkupCalculator markupCalculator;
	
	protected final VatCalculator vatCalculator;
	
	protected final Shipping shipping;
	
	protected final MarketplaceFeeDelta feeDelta;
	
	protected final CurrencyCalculator currencyCalculator;
	
	protected final RoundingCalculator roundingCalculator;
	
	public static ListingPriceImpl build(double basePrice) {
		return new ListingPriceImpl( basePrice);
	}
	
	/**
	 * Memoized, so _getTotal runs at most once per instance; later calls return the stored value
	 * even if a collaborator would now answer differently.
	 */
	private final Supplier<Double> total = 
		      Suppliers.memoize(this::_getTotal);
	
	/**
	 * If base price is 10 and markUp total is 20% (=2.0) total will be 12
	 * @see com.veldeza.common.pricing.ListingPrice#getTotal()
	 */
	public double getTotal() {
		return total.get();
	}

	public Object getMarkupVat() {
		return null;
	}
	
	/**
	 * Adds the parts, then converts currency and rounds last, so rounding acts on the converted
	 * amount. Example with no VAT, currency or rounding: base 10, markup total 2, shipping 5
	 * included in the product price and fee delta 1 give 10+0+5+2+0+1 = 18. Calling it directly
	 * bypasses the cache used by getTotal.
	 */
	public double _getTotal() {
		
		double totalMarkup=getTotalMarkup();
		
		double res=startingPrice+
				// vat on base price 
				getVatForBasePrice(startingPrice)+
				// shipping  +markup
				getShipping()+totalMarkup+
				// vat on markup 
				getVatForBasePrice(totalMarkup);
		
		// The fee delta is added before conversion, so it passes through the same currency and
		// rounding steps as the other parts.
		res+=getFeeDelta();
		
		if (currencyCalculator!=null) res=currencyCalculator.fromCatalogToMarketplaceChannelCurrency(res);
		
		if (roundingCalculator!=null) res=roundingCalculator.apply(res);
		
		return res;
	}
	 
	/**
	 * The marketplace fee delta
	 * @return
	 */
	public double getFeeDelta() {
		if(feeDelta==null) return 0;
		return feeDelta.getFeeDelta();
	}

	/**
	 * Only if the shipping is in product price
	 * @see com.veldeza.common.pricing.ListingPrice#getShipping()
	 */
	public double getShipping() {
		// Shipping counts toward the total only when its fee is part of the product price;
		// otherwise getExternalShippingPrice reports it, so a non-null shipping's price is
		// returned by exactly one of the two methods.
		if(shipping==null) return 0;
		if (!shipping.isShipping_fee_in_product_price()) return 0;
		return shipping._getPrice_shipping();
	}
	
	/**
	 * The external shipping price
	 * @see com.veldeza.common.pricing.ListingPrice#getExternalShippingPrice()
	 */
	public double getExternalShippingPrice() {
		if(shipping==null) return 0;
		if (shipping.isShipping_fee_in_product_price()) return 0;
		return shipping._getPrice_shipping();
	}
	
	public double getCost_shipping() {
		if(shipping==null) return 0;
		return shipping.getCost_shipping();
	}
	
	/**
	 * @param price 
	 * @return vat
	 */
	public double getVat(double price) {
		if (vatCalculator==null) return 0d;
		return vatCalculator.getVat(price);
	}
	
	private double getVatForBasePrice(double price) {
		if (vatCalculator==null) return 0d;
		return vatCalculator.getVatForBasePrice(price);
	}
	
	public double getTotalMarkup() {
		return getTotalMarkup(startingPrice);
	}
	
	private double getTotalMarkup(double price) {
		if (markupCalculator==null) return 0d;
		return markupCalculator.getMarkupTotal(price);
	}
	
	/**
	 * Builds a new object with the same properties plus the new one (one at time).
	 * @param _markupCalculator
	 * @return
	 */
	public ListingPriceImpl with(MarkupCalculator _markupCalculator) {		
		// Each with method requires its slot to be empty and otherwise throws
		// IllegalStateException, so a collaborator is set once per chain; this instance stays
		// unchanged and the copy gets its own uncomputed total cache.
		Preconditions.checkState(this.markupCalculator==null);
	
		return new ListingPriceImpl(startingPrice,_markupCalculator,vatCalculator,
				shipping,feeDelta,currencyCalculator,roundingCalculator);
	}

	public double getMarkupFixed() {
		if (markupCalculator==null) return 0d;
		return markupCalculator.getMarkupFixed();
	}

	public ListingPriceImpl with(VatCalculator _vatCalculator) {
		Preconditions.checkState(this.vatCalculator==null);
		
		return new ListingPriceImpl(startingPrice,markupCalculator,_vatCalculator,
				shipping,feeDelta,currencyCalculator,roundingCalculator);
	}

	/**
	 * returns the starting price before markup.
	 * @see com.veldeza.common.pricing.ListingPrice#getStartingPrice()
	 */
	public double getStartingPrice() {
		return startingPrice;
	}
	
	/**
	 * @param _shipping
	 * @return
	 */
	public ListingPriceImpl with(Shipping _shipping) {
		Preconditions.checkState(this.shipping==null);
		
		return new ListingPriceImpl(startingPrice,markupCalculator,vatCalculator,
				_shipping,feeDelta,currencyCalculator,roundingCalculator);
	}
	
	
	public ListingPriceImpl with(MarketplaceFeeDelta _feeDelta) {
		Preconditions.checkState(this.feeDelta==null);
		
		return new ListingPriceImpl(startingPrice,markupCalculator,vatCalculator,
				shipping,_feeDelta,currencyCalculator,roundingCalculator);
	}
	
	public ListingPriceImpl withCurrency(CurrencyCalculator _currencyCalculator) {
		Preconditions.checkState(this.currencyCalculator==null);
		
		return new ListingPriceImpl(startingPrice,markupCalculator,vatCalculator,
				shipping,feeDelta,_currencyCalculator,roundingCalculator);
	}
	
	public ListingPriceImpl withRounding(RoundingCalculator _roundingCalculator) {
		Preconditions.checkState(this.roundingCalculator==null);
		
		return new ListingPriceImpl(startingPrice,markupCalculator,vatCalculator,
				shipping,feeDelta,currencyCalculator,_roundingCalculator);
	}

	public Double getVat_perc() {
		if (vatCalculator==null) return 0d;
		return vatCalculator.getVat_perc();
	}

	/**
	 * 
	 * @see com.veldeza.common.pricing.ListingPrice#hasShipping()
	 */
	@Override
	public boolean hasShipping() {
		// True only when shipping is included in the product price and its price is positive, the
		// case where getShipping adds a non-zero amount.
		if(shipping==null) return false;
		if (!shipping.isShipping_fee_in_product_price()) return false;
		return shipping._getPrice_shipping() > 0;
	}
	
	/**
	 * Returns zero without a fee delta; otherwise passes the cached total, already converted and
	 * rounded, with the shipping charged outside the product price, and keeps only the PayPal fee
	 * part of the result.
	 */
	public BigDecimal extractPaypalFeeFromFinalPrice() {
		if(feeDelta==null) return BigDecimal.ZERO;
		double external_shipping_price = 0d;
		if (shipping != null && !shipping.isShipping_fee_in_product_price()) {
			external_shipping_price = shipping._getPrice_shipping();
		}
		return feeDelta.extracListingFeeAndVatFromFinalPrice(this.getTotal(), external_shipping_price).paypalFee();
	}


	@Override
	public ListingPriceImpl clone() {
		// A fresh instance sharing the same collaborator objects, which computes its own total on
		// first request.
		return new ListingPriceImpl( 
				startingPrice, 
				markupCalculator,
				vatCalculator, 
				shipping,
				feeDelta, 
				currencyCalculator,
				roundingCalculator);
	}		
	
	public boolean hasMarketplaceFeeDelta() {
		return feeDelta!=null;
	}

	/**
	 * Builds a RepricedListingPrice : like this but without markup and annexes
	 * @param repricing_total_price
	 * @return
	 */
	public RepricedListingPrice asRepriced(double repricing_total_price) {
		// Slots that are null here stay null; a present markup becomes MarkupCalculator.ZERO, a
		// present VAT becomes a VatAlreadyInPriceCalculator with the same percentage, and the fee
		// delta is cloned with a fee of 0.
		MarkupCalculator _markupCalculator = markupCalculator==null?null:MarkupCalculator.ZERO;
		
		VatAlreadyInPriceCalculator _vatCalculator= vatCalculator==null?null:
				new VatAlreadyInPriceCalculator(vatCalculator.getVat_perc()); 
		
		MarketplaceFeeDelta _feeDelta =  feeDelta==null?null:feeDelta.cloneWith(0d);
		
		// Included shipping is subtracted from the repricing total, e.g. a total of 50 with 5 of
		// included shipping passes 45 as the repriced price.
		if (shipping!=null && shipping.isShipping_fee_in_product_price()) {
			double priceWithoutShipping = repricing_total_price-shipping._getPrice_shipping();
			return new RepricedListingPrice(this.startingPrice,priceWithoutShipping,
					 _markupCalculator,_vatCalculator,shipping,_feeDelta,
						currencyCalculator,roundingCalculator);
		}
		return new RepricedListingPrice(this.startingPrice,repricing_total_price,
				_markupCalculator,_vatCalculator,shipping,_feeDelta,currencyCalculator,roundingCalculator);
	}

	@Override
	public VatCalculator getVatCalculator() {
		return vatCalculator;
	}

	@Override
	public MarketplaceFee getMarketplaceFee() {
		if(feeDelta==null) return null;
		return feeDelta.getMarketplaceFee();
	}
	
	public Optional<Double> getShippingCost(){
		if(shipping==null) return Optional.empty();
		return Optional.of(shipping.getCost_shipping());
	}

		
	
	
}
