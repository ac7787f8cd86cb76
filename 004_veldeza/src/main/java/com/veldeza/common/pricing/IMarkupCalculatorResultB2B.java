/*
 * Combines a markup result with B2B markup settings to write a business-to-business price onto a
 * listing. applyTo copies the base price, the discount options and five quantity tiers into the
 * listing's price_b2b JSON, and logs each step to a TracePrice. Only when discount by quantity is
 * on does it also trace the tier prices and record a fee breakdown under extra_info's "fee_b2b"
 * object. The listing is changed in place; the result and the settings are only read.
 */
package com.veldeza.common.pricing;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonCore;
import com.veldeza.common.listing.TracePrice;
import com.veldeza.common.listing.TracePriceNoop;
import com.veldeza.common.model.db.company.Listing;
import com.veldeza.common.model.db.company.Product;
import com.veldeza.common.model.json.ListingPriceB2B;
import com.veldeza.common.model.json.MarkupB2bSetting;

import java.math.BigDecimal;

public class IMarkupCalculatorResultB2B {

	private IMarkupCalculatorResult result;
	private MarkupB2bSetting markupSetting;

	public IMarkupCalculatorResultB2B(IMarkupCalculatorResult result, MarkupB2bSetting markupSetting) {
		super();
		this.result = result;
		this.markupSetting = markupSetting;

	}

	public void applyTo(Listing l, Product p, TracePrice _tp) {
		// A null trace is replaced by the no-op tracer, so the addB2B calls below need no null
		// checks.
		TracePrice tp = null;

		if (_tp == null)
			tp = TracePriceNoop.instance();
		else
			tp = _tp;

		tp.addB2B(CommonCore.TRANSLATION_CONTEXT, "tp_b2b b2b base price will be _value1_", "_value1_",
				result.getPrice());

		if (markupSetting.getOnly_b2b_price())
			tp.addB2B(CommonCore.TRANSLATION_CONTEXT, "tp_b2b only b2b price will be sent");

		ObjectMapper om = new ObjectMapper();

		ListingPriceB2B listingPriceB2B;
		try {
			// The stored price_b2b is read first, so any fields not set below keep their saved
			// values. A parse failure is rethrown unchecked with the listing id in the message.
			listingPriceB2B = om.treeToValue(l.getPrice_b2b(), ListingPriceB2B.class);
		} catch (JsonProcessingException e) {
			throw new RuntimeException("Unable to parse price_b2b for listing " + l.getId(), e);
		}
		listingPriceB2B.setPrice(result.getPrice());
		listingPriceB2B.setPrice_noshipping(result.getPrice_noshipping());
		listingPriceB2B.setDiscount_by_quantity(markupSetting.getDiscount_by_quantity());
		listingPriceB2B.setDiscount_type(markupSetting.getDiscount_type());
		listingPriceB2B.setOnly_b2b_price(markupSetting.getOnly_b2b_price());

		listingPriceB2B.setQty_enabled1(markupSetting.getQty_enabled1());
		listingPriceB2B.setQty_enabled2(markupSetting.getQty_enabled2());
		listingPriceB2B.setQty_enabled3(markupSetting.getQty_enabled3());
		listingPriceB2B.setQty_enabled4(markupSetting.getQty_enabled4());
		listingPriceB2B.setQty_enabled5(markupSetting.getQty_enabled5());

		listingPriceB2B.setQty_lower_bound1(markupSetting.getQty_lower_bound1());
		listingPriceB2B.setQty_lower_bound2(markupSetting.getQty_lower_bound2());
		listingPriceB2B.setQty_lower_bound3(markupSetting.getQty_lower_bound3());
		listingPriceB2B.setQty_lower_bound4(markupSetting.getQty_lower_bound4());
		listingPriceB2B.setQty_lower_bound5(markupSetting.getQty_lower_bound5());

		listingPriceB2B.setQuantity_price_perc1(markupSetting.getQuantity_price_perc1());
		listingPriceB2B.setQuantity_price_perc2(markupSetting.getQuantity_price_perc2());
		listingPriceB2B.setQuantity_price_perc3(markupSetting.getQuantity_price_perc3());
		listingPriceB2B.setQuantity_price_perc4(markupSetting.getQuantity_price_perc4());
		listingPriceB2B.setQuantity_price_perc5(markupSetting.getQuantity_price_perc5());

		listingPriceB2B.setQuantity_price1(markupSetting.getQuantity_price1());
		listingPriceB2B.setQuantity_price2(markupSetting.getQuantity_price2());
		listingPriceB2B.setQuantity_price3(markupSetting.getQuantity_price3());
		listingPriceB2B.setQuantity_price4(markupSetting.getQuantity_price4());
		listingPriceB2B.setQuantity_price5(markupSetting.getQuantity_price5());

		// Written back as a new ObjectNode that replaces the listing's price_b2b tree, before any
		// early return.
		l.setPrice_b2b((ObjectNode) om.valueToTree(listingPriceB2B));

		// With quantity discount off, tracing stops here and fee_b2b is not written.
		if (!markupSetting.getDiscount_by_quantity()) {
			tp.addB2B(CommonCore.TRANSLATION_CONTEXT, "tp_b2b discount by quantity not enabled");
			return;
		}
		tp.addB2B(CommonCore.TRANSLATION_CONTEXT, "tp_b2b discount by quantity is enabled");

		String message_from_to = "tp_b2b for quantity from _lowerbound_ to _upperbound_ the price will be _finalprice_";
		String message_from = "tp_b2b for quantity from _lowerbound_ the price will be _finalprice_";

		// The first band sells at full price up to one below the first tier: with a tier-1 lower
		// bound of 10, that band is 1 to 9.
		tp.addB2B(CommonCore.TRANSLATION_CONTEXT, message_from_to, "_lowerbound_", 1, "_upperbound_",
				markupSetting.getQty_lower_bound1() - 1, "_finalprice_", result.getPrice());

		double finalPrice;
		String message;
		int upperbound;

		// A discount type of 1 means a percentage discount; any other value means a fixed amount
		// subtracted from the price.
		boolean usePerc = markupSetting.getDiscount_type() == 1;

		if (usePerc) {
			message_from_to = "tp_b2b for quantity from _lowerbound_ to _upperbound_ the price will be discounted by _perc_% and will be _finalprice_ ";
			message_from = "tp_b2b for quantity from _lowerbound_ the price will be discounted by _perc_% and will be _finalprice_ ";
		} else {
			message_from_to = "tp_b2b for quantity from _lowerbound_ to _upperbound_ the price will be discounted by _diff_ and will be _finalprice_";
			message_from = "tp_b2b for quantity from _lowerbound_ the price will be discounted by _diff_ and will be _finalprice_";
		}
		// Tiers are checked in order 1 to 5. The first disabled tier ends the loop, so later tiers
		// are ignored even if they are enabled.
		for (int i = 1; i <= 5; i++) {

			if (!markupSetting._getQty_enabled(i))
				break;

			// For a price of 100, 10 percent gives 90, and a fixed discount of 15 gives 85.
			if (usePerc)
				finalPrice = result.getPrice() * (1 - (markupSetting._getQuantity_price_perc(i) / 100d));
			else
				finalPrice = result.getPrice() - markupSetting._getQuantity_price(i);

			// A band ends one below the next enabled tier's bound, so tiers from 10 and 50 give a
			// band of 10 to 49. The last band is open-ended, with upperbound 0 and the "from"
			// message.
			if (i < 5 && markupSetting._getQty_enabled(i + 1)) {
				message = message_from_to;
				upperbound = markupSetting._getQty_lower_bound(i + 1) - 1;
			} else {
				message = message_from;
				upperbound = 0;
			}

			// Every placeholder is passed each time; the chosen message uses only some of them.
			tp.addB2B(CommonCore.TRANSLATION_CONTEXT, message, "_lowerbound_", markupSetting._getQty_lower_bound(i),
					"_upperbound_", upperbound, "_price_", result.getPrice(), "_diff_",
					markupSetting._getQuantity_price(i), "_perc_", markupSetting._getQuantity_price_perc(i),
					"_finalprice_", finalPrice);

		}

		// withObjectProperty returns the existing "fee_b2b" object, or creates and attaches it, so
		// the puts below update the listing directly.
		ObjectNode listingFees = l.getExtra_info().withObjectProperty("fee_b2b");
		ListingPrice priceAsListingPrice = result.getPriceAsListingPrice();
		MarketplaceFeeDeltaCalculator.ListingFeeAndVat listingFeeAndVat = priceAsListingPrice
				.extracListingFeeAndVatFromFinalPrice();
		// The marketplace fee recorded is the fee plus its VAT plus the extra fee; the PayPal fee
		// is stored separately.
		BigDecimal totalFee = listingFeeAndVat.fee().add(listingFeeAndVat.feeVat())
				.add(listingFeeAndVat.extraFee());

		listingFees.put("marketplace_fee", totalFee.doubleValue());
		listingFees.put("paypal_fee", listingFeeAndVat.paypalFee().doubleValue());
		listingFees.put("shipping_price", priceAsListingPrice.getShipping());
		listingFees.put("fee_additional", l.getFee_additional1());
		// Taken from the total of the no-shipping ListingPrice, which applies that price's own
		// calculators.
		listingFees.put("price_noshipping", result.getPrice_noshippingAsListingPrice().getTotal());
	}

}
