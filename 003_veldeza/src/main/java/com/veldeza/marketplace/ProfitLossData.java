/*
 * Turns one order row, given as a map of column names to values, into final Double and String
 * fields. Missing numbers default to 0 and most missing text defaults to an empty string.
 * Marketplace fee, PayPal fee and shipping price are read from the row first and, if still zero,
 * filled from the listing fees in the row's product_info JSON via OrderRowProduct. A failure in
 * that JSON step is logged and leaves the row values in place.
 */
package com.veldeza.marketplace;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.veldeza.common.model.json.OrderRowProduct;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfitLossData {
	private static final Logger logger = LoggerFactory.getLogger(ProfitLossData.class);
	
	public final Double rmarketplace_fee;
	public final Double rprice_discount_markup;
	public final Boolean is_b2b;
	public final Double rpaypal_fee;
	public final Double rprice;
	public final Double rprice_cost;
	public final Double rshipping_cost;
	public final Double rquantity;
	public final Double rshipping_price;
	public final Double rrefund_price;
	public final Double rcod_price;
	public final String payment_code;
	public final String masterPaymentCode;
	public final String channelCountry;
	public final String currency;
	public final Double vat;

	public ProfitLossData(final Map<String, Object> order) {
		// Each number is parsed from toString(), so numeric and text values both work; a value
		// that is not a number throws NumberFormatException out of the constructor, since this
		// runs before the try.
		double _rmarketplace_fee = order.get("rmarketplace_fee")!=null?Double.parseDouble(order.get("rmarketplace_fee").toString()):0;
		this.rprice_discount_markup = order.get("rprice_discount_markup")!=null?Double.parseDouble(order.get("rprice_discount_markup").toString()):0;
		double _rpaypal_fee = order.get("rpaypal_fee")!=null?Double.parseDouble(order.get("rpaypal_fee").toString()):0;
		this.rprice = order.get("rprice")!=null?Double.parseDouble(order.get("rprice").toString()):0;
		this.rprice_cost = order.get("rprice_cost")!=null?Double.parseDouble(order.get("rprice_cost").toString()):0;
		this.rshipping_cost = order.get("rshipping_cost")!=null?Double.parseDouble(order.get("rshipping_cost").toString()):0;
		this.rquantity = order.get("rquantity")!=null?Double.parseDouble(order.get("rquantity").toString()):0;
		double _rshipping_price = order.get("rshipping_price")!=null?Double.parseDouble(order.get("rshipping_price").toString()):0;
		this.rrefund_price = order.get("rrefund_price")!=null?Double.parseDouble(order.get("rrefund_price").toString()):0;
		this.rcod_price = order.get("rcod_price")!=null?Double.parseDouble(order.get("rcod_price").toString()):0;
		this.payment_code = order.get("payment_code")!=null?order.get("payment_code").toString():"";
		this.masterPaymentCode = order.get("masterPaymentCod")!=null?order.get("masterPaymentCod").toString():"";
		this.channelCountry = order.get("channel_country")!=null?order.get("channel_country").toString():"ITA";
		this.currency = order.get("currency")!=null?order.get("currency").toString():"";
		// Unlike the other numbers, an empty rvat_perc string also maps to 0 instead of failing to
		// parse.
		this.vat = order.get("rvat_perc")!=null && !order.get("rvat_perc").toString().isEmpty()?Double.parseDouble(order.get("rvat_perc").toString()):0;
		// equals(1) compares against a boxed Integer, so only an Integer 1 gives true; a Long 1, a
		// Boolean true or the text "1" give false.
		this.is_b2b = order.get("is_b2b")!=null?order.get("is_b2b").equals(1):false;
		
		try {
			// A product_info that is not a String fails this cast, which the catch below logs like
			// any JSON error.
			String value = (String)order.get("product_info");
			if(value != null && !value.isEmpty()) {
				ObjectMapper mapper = new ObjectMapper();
				JsonNode prod_info = mapper.readTree(value);
				if(prod_info != null) {
					OrderRowProduct orp = new OrderRowProduct(prod_info);
					if(orp.getListingFees() != null) {
						// A fee is replaced only when the row value is exactly 0, which includes a
						// missing column, and the listing fee is present; e.g. no rmarketplace_fee
						// and a listing marketplace fee of 3.5 gives 3.5.
						if(_rmarketplace_fee == 0 && orp.getListingFees().getMarketplace_fee() != null)
							_rmarketplace_fee = orp.getListingFees().getMarketplace_fee();
						if(_rpaypal_fee == 0 && orp.getListingFees().getPaypal_fee() != null)
							_rpaypal_fee = orp.getListingFees().getPaypal_fee();
						if(_rshipping_price == 0 && orp.getListingFees().getShipping_price() != null)
							_rshipping_price = orp.getListingFees().getShipping_price();
					}
				}
			}
		}
		catch(Exception e) {
			logger.error("error while parsing product_info for order_row {}: {}", order.get("id"), order.get("product_info"), e);
		}
		
		// The three fees go through locals because final fields must be set exactly once, after
		// the optional fallback has run.
		this.rmarketplace_fee = _rmarketplace_fee;
		this.rpaypal_fee = _rpaypal_fee;
		this.rshipping_price = _rshipping_price;
		
		
		
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(ProfitLossData.class).add("rmarketplace_fee", rmarketplace_fee)
				.add("rprice_discount_markup", rprice_discount_markup).add("is_b2b", is_b2b)
				.add("rpaypal_fee", rpaypal_fee).add("rprice", rprice).add("rprice_cost", rprice_cost)
				.add("rshipping_cost", rshipping_cost).add("rquantity", rquantity).add("rshipping_price", rshipping_price)
				.add("rrefund_price", rrefund_price).add("rcod_price", rcod_price).add("payment_code", payment_code)
				.add("masterPaymentCode", masterPaymentCode).add("channelCountry", channelCountry)
				.add("currency", currency).add("vat", vat).toString();
	}
}
