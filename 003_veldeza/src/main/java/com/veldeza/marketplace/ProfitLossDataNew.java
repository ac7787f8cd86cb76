/*
 * Builds a BigDecimal snapshot of one order row from a map of column values, plus country and VAT
 * settings looked up for the row's channel in a caller-supplied map. The getString, getBigDecimal
 * and getInteger helpers convert each column by its runtime type, turning null into an empty
 * string or zero. A missing or unknown channel falls back to ITA and zero channel VAT; the vies
 * argument is stored unchanged.
 */
package com.veldeza.marketplace;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.veldeza.profit.calculation.ProfitCalculatorNewImpl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Map;

public class ProfitLossDataNew {
	
	public final BigDecimal rmarketplace_fee;
	public final BigDecimal rprice_discount_markup;
	public final Boolean is_b2b;
	public final BigDecimal rpaypal_fee;
	public final BigDecimal rprice;
	public final BigDecimal rprice_cost;
	public final BigDecimal rshipping_cost;
	public final BigDecimal rquantity;
	public final BigDecimal rshipping_price;
	public final BigDecimal rrefund_price;
	public final BigDecimal rcod_price;
	public final String payment_code;
	public final String masterPaymentCode;
	public final String channelCountry;
	public final String channelBillingCountry;
	public final String currency;
	public final BigDecimal vat;
	public final BigDecimal channelVat;
	public final Boolean noVat;
	public final String vies;

	public ProfitLossDataNew(final Map<String, Object> order, Map<Long, ProfitCalculatorNewImpl.ChannelProfitLossData> channelsMap, String vies) {
		BigDecimal _rmarketplace_fee1 = getBigDecimal(order, "rmarketplace_fee");
		this.rprice_discount_markup = getBigDecimal(order, "rprice_discount_markup");
		BigDecimal _rpaypal_fee1 = getBigDecimal(order, "rpaypal_fee");
		this.rprice = getBigDecimal(order, "rprice");
		this.rprice_cost = getBigDecimal(order,"rprice_cost" );
		this.rshipping_cost = getBigDecimal(order, "rshipping_cost");
		this.rquantity = getInteger(order, "rquantity");
		BigDecimal _rshipping_price1 = getBigDecimal(order, "rshipping_price");
		this.rrefund_price = getBigDecimal(order, "rrefund_price");
		this.rcod_price = getBigDecimal(order, "rcod_price");
		this.payment_code = getString(order, "payment_code");
		this.masterPaymentCode = getString(order, "masterPaymentCod");

		// A row without a channel column looks up key 0, and longValue drops any fraction of the
		// channel id.
		var channel = channelsMap.get(getBigDecimal(order, "channel").longValue());

		if (channel != null && !Strings.isNullOrEmpty(channel.getCountry()))
			channelCountry = channel.getCountry();
		else
			channelCountry = "ITA";

		if (channel != null && channel.getVat() != null)
			channelVat = channel.getVat();
		else
			channelVat = BigDecimal.ZERO;

		if (channel != null && channel.getVat() != null)
			channelBillingCountry = channel.getBillingCountry();
		else
			channelBillingCountry = "ITA";

		this.currency = getString(order,"currency");
		this.vat = getBigDecimal(order,"rvat_perc");
		// Both flags are true only for a boxed Integer 1, since equals does not match Long or
		// Boolean values.
		this.is_b2b = order.get("is_b2b") != null?order.get("is_b2b").equals(1):false;
		this.noVat =  order.get("rno_vat") != null?order.get("rno_vat").equals(1):false;
		
		this.rmarketplace_fee = _rmarketplace_fee1;
		this.rpaypal_fee = _rpaypal_fee1;
		this.rshipping_price = _rshipping_price1;
		this.vies = vies;

	}

	private String getString(Map<String, Object> order, String field) {
		return getString(order, field, "");
	}

	private String getString(Map<String, Object> order, String field, String _default) {
		Object value = order.get(field);
		if (value == null)
			return _default;

		return value.toString();
	}

	/**
	 * Doubles, other Number types and strings are rounded HALF_UP to two decimals, while
	 * BigDecimal, Long, Integer and BigInteger keep their own scale; e.g. "12.345" becomes 12.35
	 * but a BigDecimal 12.345 stays 12.345.
	 */
	private BigDecimal getBigDecimal(final Map<String, Object> order, String field) {
		Object value = order.get(field);
		if (value == null)
			return BigDecimal.ZERO;

		if (value instanceof BigDecimal valueAsBigDecimal)
			return valueAsBigDecimal;

		if (value instanceof Double valueAsDouble)
			return getBigDecimal(valueAsDouble);

		if (value instanceof Long valueAsLong)
			return BigDecimal.valueOf(valueAsLong);

		if (value instanceof Integer valueAsInteger)
			return BigDecimal.valueOf(valueAsInteger);

		if (value instanceof BigInteger valueAsBigInteger)
			return BigDecimal.valueOf(valueAsBigInteger.longValueExact());

		if (value instanceof Number valueAsNumber)
			return BigDecimal.valueOf(valueAsNumber.doubleValue()).setScale(2, RoundingMode.HALF_UP);

		String valueAsString = value.toString();
		// An empty string counts as zero; any other text that is not a decimal number throws
		// NumberFormatException.
		if (valueAsString.isEmpty())
			return BigDecimal.ZERO;

		return new BigDecimal(valueAsString).setScale(2, RoundingMode.HALF_UP);
	}

	private BigDecimal getBigDecimal(Double valueAsDouble) {
		// BigDecimal.valueOf uses the double's shortest decimal text, so 2.675 stays 2.675 and
		// rounds to 2.68 rather than to the binary value just below it.
		return BigDecimal.valueOf(valueAsDouble).setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Used for the quantity: the result has scale 0 except when a BigDecimal is passed through as
	 * is, and doubles are cut toward zero, so 2.9 becomes 2.
	 */
	private BigDecimal getInteger(Map<String, Object> order, String field) {
		Object value = order.get(field);
		if (value == null)
			return BigDecimal.valueOf(0L);

		if (value instanceof BigDecimal valueAsBigDecimal)
			return valueAsBigDecimal;

		if (value instanceof Double valueAsDouble)
			return BigDecimal.valueOf(valueAsDouble.longValue());

		if (value instanceof Long valueAsLong)
			return BigDecimal.valueOf(valueAsLong);

		if (value instanceof Integer valueAsInteger)
			return BigDecimal.valueOf(valueAsInteger);

		if (value instanceof BigInteger valueAsBigInteger)
			return BigDecimal.valueOf(valueAsBigInteger.longValueExact());

		if (value instanceof Number valueAsNumber)
			return BigDecimal.valueOf(valueAsNumber.longValue());

		String valueAsString = value.toString();
		if (valueAsString.isEmpty())
			return BigDecimal.valueOf(0L);

		// Long.valueOf accepts only whole-number text, so "2.5" or " " throws
		// NumberFormatException.
		return BigDecimal.valueOf(Long.valueOf(valueAsString));
	}

	@Override
	public String toString() {
		// channelBillingCountry, noVat and vies are not printed.
		return MoreObjects.toStringHelper(ProfitLossDataNew.class).add("rmarketplace_fee", rmarketplace_fee)
				.add("rprice_discount_markup", rprice_discount_markup).add("is_b2b", is_b2b)
				.add("rpaypal_fee", rpaypal_fee).add("rprice", rprice).add("rprice_cost", rprice_cost)
				.add("rshipping_cost", rshipping_cost).add("rquantity", rquantity).add("rshipping_price", rshipping_price)
				.add("rrefund_price", rrefund_price).add("rcod_price", rcod_price).add("payment_code", payment_code)
				.add("masterPaymentCode", masterPaymentCode).add("channelCountry", channelCountry)
				.add("channelVat", channelVat)
				.add("currency", currency).add("vat", vat).toString();
	}
}
