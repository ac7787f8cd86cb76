/*
 * Collects the prices computed for a listing and writes them into the Listing entity or a price
 * trace. Calculators fill it through setters: price, price without shipping, the optional
 * pre-repricing price, VAT and per-SKU variation prices. applyTo then copies the totals to the
 * listing and rebuilds extra_info.fee, while traceComposition and buildListingPriceComposition
 * split the final price into VAT, shipping and fees through extracListingFeeAndVatFromFinalPrice.
 * price must be set before any getter, applyTo or trace call, since they dereference it.
 * Subclasses override isRepricing and getShippingCost to change what applyTo records.
 */
package com.veldeza.common.pricing;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonCore;
import com.veldeza.common.listing.TracePrice;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.json.ProductVariation;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Result of a listing price calculation: the price, the price without in-price shipping, the price
 * before repricing and the variation prices, written into the listing by applyTo.
 */
public class MarkupCalculatorResult implements IMarkupCalculatorResult {

	private ListingPrice price;
	private ListingPrice price_noshipping;
	/**
	 * Present only when a repriced price replaced the markup price; its total is stored as
	 * no_repricing_price.
	 */
	private Optional<? extends ListingPrice> noReprice = Optional.empty();
	private Double vat_perc;
	private Boolean vat_exempt = false;
	/**
	 * Keyed by variation SKU; setting a SKU twice keeps the last price.
	 */
	private final Map<String, ListingPrice> productVariationPrices = new HashMap<>();

	/**
	 * The VAT starts as the product's own, for results (locked price) that never set it.
	 */
	public MarkupCalculatorResult(Product p) {
		// A null product leaves VAT null, and applyTo then keeps the listing's current VAT.
		this.vat_perc = p == null ? null : p.getVat_perc();
	}

	public void setPrice(ListingPrice price) {
		this.price = price;
	}

	public void setPrice_noshipping(ListingPrice price_noshipping) {
		this.price_noshipping = price_noshipping;
	}

	public void setNoReprice(Optional<? extends ListingPrice> noReprice) {
		// Null becomes empty, so isRepricing and applyTo can call isPresent without a check.
		this.noReprice = noReprice == null ? Optional.empty() : noReprice;
	}

	public void setVat_perc(Double vat_perc) {
		this.vat_perc = vat_perc;
	}

	public void setVat_exempt(Boolean vat_exempt) {
		this.vat_exempt = vat_exempt;
	}

	public void setProductVariationPrice(String sku, ListingPrice variationPrice) {
		productVariationPrices.put(sku, variationPrice);
	}

	@Override
	public double getPrice() {
		// Throws NullPointerException if setPrice was never called; the same holds for the price
		// without shipping.
		return price.getTotal();
	}

	@Override
	public double getPrice_noshipping() {
		return price_noshipping.getTotal();
	}

	@Override
	public ListingPrice getPriceAsListingPrice() {
		return price;
	}

	@Override
	public ListingPrice getPrice_noshippingAsListingPrice() {
		return price_noshipping;
	}

	/**
	 * True when repricing moved the price away from the markup price.
	 */
	protected boolean isRepricing() {
		return noReprice.isPresent();
	}

	protected double getShippingCost() {
		// Only a ListingPriceImpl carries a shipping cost; any other ListingPrice type reports 0.
		return price instanceof ListingPriceImpl ? ((ListingPriceImpl) price).getCost_shipping() : 0d;
	}

	/**
	 * Writes price, price without shipping, VAT, the variation prices (when computed) and the fee
	 * breakdown under extra_info.fee.
	 */
	@Override
	public void applyTo(Listing l, Product p) {
		l.setPrice(getPrice());
		l.setPrice_noshipping(getPrice_noshipping());
		// A null VAT leaves the listing's existing vat_perc untouched.
		if (vat_perc != null) {
			l.setVat_perc(vat_perc);
		}

		if (!productVariationPrices.isEmpty()) {
			// The listing's own variations are priced when it has them, otherwise the product's.
			List<ProductVariation> variations = ProductVariation.parseVariations(l.getVariations());
			if (variations.isEmpty() && p != null) {
				variations = ProductVariation.parseVariations(p.getVariations());
			}
			for (ProductVariation pv : variations) {
				ListingPrice vp = productVariationPrices.get(pv.getSku());
				// Variations with no computed price keep their stored price, base price and fee.
				if (vp == null) continue;
				pv.setPrice(vp.getTotal());
				pv.setPrice_base(vp.getStartingPrice());
				// Each variation's fee is derived from its own final price, not scaled from the
				// listing's fee.
				pv.setMarketplace_fee(totalFee(vp.extracListingFeeAndVatFromFinalPrice()).doubleValue());
			}
			// Written back even when no SKU matched. If the listing had no variations, it then
			// receives the product's variations.
			l.setVariations(ProductVariation.unparseVariations(variations));
		}

		MarketplaceFeeDeltaCalculator.ListingFeeAndVat feeAndVat = price.extracListingFeeAndVatFromFinalPrice();
		ObjectNode extraInfo = l.getExtra_info();
		// putObject replaces any earlier fee object, so stale keys from a previous run are
		// dropped. getExtra_info must return a non-null node.
		ObjectNode fee = extraInfo.putObject("fee");
		fee.put("marketplace_fee", totalFee(feeAndVat).doubleValue());
		fee.put("paypal_fee", feeAndVat.paypalFee().doubleValue());
		fee.put("shipping_price", price.getShipping() + price.getExternalShippingPrice());
		fee.put("shipping_cost", getShippingCost());
		fee.put("fee_additional", l.getFee_additional1());
		extraInfo.put("repricing", isRepricing());
		extraInfo.put("price_noshipping", l.getPrice_noshipping());
		// A kept last price leaves the stored no_repricing_price as it was.
		if (noReprice.isPresent()) {
			extraInfo.put("no_repricing_price", noReprice.get().getTotal());
		} else if (!isRepricing()) {
			// In the base class isRepricing is just noReprice.isPresent, so this branch runs there
			// whenever noReprice is empty. Only a subclass that overrides isRepricing, like
			// UseLastPriceResult, skips it and keeps the stored value.
			extraInfo.put("no_repricing_price", (Double) null);
		}
		extraInfo.put("vat_exempt", Boolean.TRUE.equals(vat_exempt));
	}

	private static BigDecimal totalFee(MarketplaceFeeDeltaCalculator.ListingFeeAndVat feeAndVat) {
		// Example: fee 10, fee VAT 2.20 and extra fee 1 give 13.20. BigDecimal keeps the sum exact
		// until the single doubleValue conversion by the caller.
		return feeAndVat.fee().add(feeAndVat.feeVat()).add(feeAndVat.extraFee());
	}

	@Override
	public void traceComposition(Listing l, Product p, TracePrice tp) {
		// Without a trace target, no composition is computed.
		if (tp == null) return;
		ListingPriceComposition c = buildListingPriceComposition(l);
		String ctx = CommonCore.TRANSLATION_CONTEXT;
		tp.addComposition(ctx, "tp_composition price: _value1_", "_value1_", tp.decimalFormat(c.getPrice()));
		tp.addComposition(ctx, "tp_composition vat: _value1_", "_value1_", tp.decimalFormat(c.getVat()));
		tp.addComposition(ctx, "tp_composition shipping in price: _value1_", "_value1_", tp.decimalFormat(c.getShipping()));
		tp.addComposition(ctx, "tp_composition marketplace fee: _value1_, fee vat: _value2_, extra fee: _value3_",
				"_value1_", tp.decimalFormat(c.getMarketplaceFee()), "_value2_", tp.decimalFormat(c.getMarketplaceFeeVat()),
				"_value3_", tp.decimalFormat(c.getExtraFee()));
		tp.addComposition(ctx, "tp_composition paypal fee: _value1_", "_value1_", tp.decimalFormat(c.getPaypalFee()));
		tp.addComposition(ctx, "tp_composition net revenue: _value1_", "_value1_", tp.decimalFormat(c.getNet()));
		if (isRepricing()) {
			tp.addComposition(ctx, "tp_composition price without repricing: _value1_", "_value1_", tp.decimalFormat(noReprice.get().getTotal()));
		}
	}

	@Override
	public ListingPriceComposition buildListingPriceComposition(Listing l) {
		MarketplaceFeeDeltaCalculator.ListingFeeAndVat feeAndVat = price.extracListingFeeAndVatFromFinalPrice();
		// Shipping here is getShipping alone, without the external shipping price that applyTo
		// adds into shipping_price.
		return new ListingPriceComposition(price.getTotal(), feeAndVat.vat().doubleValue(), price.getShipping(),
				feeAndVat.fee().doubleValue(), feeAndVat.feeVat().doubleValue(), feeAndVat.extraFee().doubleValue(),
				feeAndVat.paypalFee().doubleValue());
	}

	/**
	 * Parts of a final listing price; net is what is left once VAT, in-price shipping and every fee
	 * are taken out.
	 */
	public static class ListingPriceComposition {
		private final double price;
		private final double vat;
		private final double shipping;
		private final double marketplaceFee;
		private final double marketplaceFeeVat;
		private final double extraFee;
		private final double paypalFee;

		public ListingPriceComposition(double price, double vat, double shipping, double marketplaceFee,
				double marketplaceFeeVat, double extraFee, double paypalFee) {
			this.price = price;
			this.vat = vat;
			this.shipping = shipping;
			this.marketplaceFee = marketplaceFee;
			this.marketplaceFeeVat = marketplaceFeeVat;
			this.extraFee = extraFee;
			this.paypalFee = paypalFee;
		}

		public double getPrice() {
			return price;
		}

		public double getVat() {
			return vat;
		}

		public double getShipping() {
			return shipping;
		}

		public double getMarketplaceFee() {
			return marketplaceFee;
		}

		public double getMarketplaceFeeVat() {
			return marketplaceFeeVat;
		}

		public double getExtraFee() {
			return extraFee;
		}

		public double getPaypalFee() {
			return paypalFee;
		}

		public double getNet() {
			// Example: price 122, VAT 22, shipping 5, fee 10, fee VAT 2.2, extra fee 1 and PayPal
			// fee 3 leave a net of 78.8.
			return price - vat - shipping - marketplaceFee - marketplaceFeeVat - extraFee - paypalFee;
		}
	}
}
