/*
 * Holds one pricing-markup configuration: VAT, marketplace, PayPal and extra fees, percentage and
 * fixed markups, lowest-price stepping, offer acceptance bounds and rounding. parse fills every
 * field except the cached digit factor from a JSON node, using the inherited parse helpers for
 * most keys. dummyValues fills the same fields with fixed sample numbers. Most getters return null
 * for an unset value; three supply a default instead (false, zero, or a computed factor).
 * round_digit and digitFactor share state: setRound_digit clears the cache, so getDigitFactor
 * recomputes it on its next call.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.JsonNode;

public class MarkupSetting extends ParsedEntity implements IMarkupSetting{
	
	/**
	 * Shared default that getExtrafee_perc returns, and stores, when the fee was never set.
	 */
	private static final Double ZERO = new Double(0);
	
	/**
	 * All settings use wrapper types, so a field left unset reads as null through its getter,
	 * except in the three getters that supply defaults.
	 */
	Boolean include_vat_price;
	Boolean vat_exempt;
	Boolean include_vat_marketplace_fee;
	Boolean include_marketplace_fee;
	Double extrafee_perc;
	Boolean round_decimal_up;
	Boolean accept_offer;
	Boolean use_lowest_price;
	Boolean lowest_price_include_fee_before_check;
	Double accept_offer_min;
	Double accept_offer_max;
	Double vat_perc; // "%"
	Boolean include_paypal_fee;
	Double paypal_perc;
	Double paypal_fixed;
	Double markup_perc;
	Double markup_fixed;
	Double lowest_price_step_perc; // "%"
	Double lowest_price_step_fixed;
	Double lowest_price_markup_perc_min; // "%"
	Double lowest_price_markup_fixed;
	Integer round_digit;
	/**
	 * Lazily built cache of 10 to the power of round_digit; null means it is rebuilt on the next
	 * getDigitFactor call.
	 */
	Double digitFactor;
	Boolean not_apply_lowest_price;
	
	public MarkupSetting() {
	}

	public MarkupSetting(JsonNode definition) {
		super(definition);
	}

	@Override
	public Boolean getInclude_paypal_fee() {
		return include_paypal_fee;
	}

	public void setInclude_paypal_fee(Boolean include_paypal_fee) {
		this.include_paypal_fee = include_paypal_fee;
	}

	@Override
	public Boolean getInclude_vat_price() {
		return include_vat_price;
	}

	public void setInclude_vat_price(Boolean include_vat_price) {
		this.include_vat_price = include_vat_price;
	}

	@Override
	public Boolean getVat_exempt() {
		// A missing value is replaced by false and kept, so after the first call this getter never
		// returns null.
		if (vat_exempt == null) {
			vat_exempt = false;
		}
		return vat_exempt;
	}

	public void setVat_exempt(Boolean vat_exempt) {
		this.vat_exempt = vat_exempt;
	}

	@Override
	public Boolean getInclude_vat_marketplace_fee() {
		return include_vat_marketplace_fee;
	}

	public void setInclude_vat_marketplace_fee(Boolean include_vat_marketplace_fee) {
		this.include_vat_marketplace_fee = include_vat_marketplace_fee;
	}

	@Override
	public Boolean getInclude_marketplace_fee() {
		return include_marketplace_fee;
	}

	public void setInclude_marketplace_fee(Boolean include_marketplace_fee) {
		this.include_marketplace_fee = include_marketplace_fee;
	}
	
	@Override
	public Double getExtrafee_perc() {
		// Same lazy default as vat_exempt: an unset fee becomes the shared zero and is stored in
		// the field, so callers can use it in arithmetic without a null check.
		if (extrafee_perc==null) {
			return extrafee_perc = ZERO;
		}
		return extrafee_perc;
	}

	public void setExtrafee_perc(Double extrafee_perc) {
		this.extrafee_perc = extrafee_perc;
	}

	@Override
	public Boolean getRound_decimal_up() {
		return round_decimal_up;
	}

	public void setRound_decimal_up(Boolean round_decimal_up) {
		this.round_decimal_up = round_decimal_up;
	}

	@Override
	public Boolean getAccept_offer() {
		return accept_offer;
	}

	public void setAccept_offer(Boolean accept_offer) {
		this.accept_offer = accept_offer;
	}

	@Override
	public Boolean getUse_lowest_price() {
		return use_lowest_price;
	}

	public void setUse_lowest_price(Boolean use_lowest_price) {
		this.use_lowest_price = use_lowest_price;
	}

	@Override
	public Boolean getLowest_price_include_fee_before_check() {
		return lowest_price_include_fee_before_check;
	}

	public void setLowest_price_include_fee_before_check(Boolean lowest_price_include_fee_before_check) {
		this.lowest_price_include_fee_before_check = lowest_price_include_fee_before_check;
	}
	
	@Override
	public Double getAccept_offer_min() {
		return accept_offer_min;
	}

	public void setAccept_offer_min(Double accept_offer_min) {
		this.accept_offer_min = accept_offer_min;
	}

	@Override
	public Double getAccept_offer_max() {
		return accept_offer_max;
	}

	public void setAccept_offer_max(Double accept_offer_max) {
		this.accept_offer_max = accept_offer_max;
	}

	@Override
	public Double getVat_perc() {
		return vat_perc;
	}

	public void setVat_perc(Double vat_perc) {
		this.vat_perc = vat_perc;
	}

	@Override
	public Double getMarkup_perc() {
		return markup_perc;
	}

	public void setMarkup_perc(Double markup_perc) {
		this.markup_perc = markup_perc;
	}

	@Override
	public Double getMarkup_fixed() {
		return markup_fixed;
	}

	public void setMarkup_fixed(Double markup_fixed) {
		this.markup_fixed = markup_fixed;
	}
	
	@Override
	public Double getLowest_price_step_perc() {
		return lowest_price_step_perc;
	}

	public void setLowest_price_step_perc(Double lowest_price_step_perc) {
		this.lowest_price_step_perc = lowest_price_step_perc;
	}

	@Override
	public Double getLowest_price_step_fixed() {
		return lowest_price_step_fixed;
	}

	public void setLowest_price_step_fixed(Double lowest_price_step_fixed) {
		this.lowest_price_step_fixed = lowest_price_step_fixed;
	}

	@Override
	public Double getLowest_price_markup_perc_min() {
		return lowest_price_markup_perc_min;
	}

	public void setLowest_price_markup_perc_min(Double lowest_price_markup_perc_min) {
		this.lowest_price_markup_perc_min = lowest_price_markup_perc_min;
	}

	@Override
	public Double getLowest_price_markup_fixed() {
		return lowest_price_markup_fixed;
	}

	public void setLowest_price_markup_fixed(Double lowest_price_markup_fixed) {
		this.lowest_price_markup_fixed = lowest_price_markup_fixed;
	}

	@Override
	public Integer getRound_digit() {
		return round_digit;
	}

	public void setRound_digit(Integer round_digit) {
		this.round_digit = round_digit;
		// Clearing the cache forces getDigitFactor to rebuild it from the new digit count; without
		// this, the factor for the old count would keep being returned.
		this.digitFactor = null;
	}

	@Override
	public Double getDigitFactor() {
		// The factor is 1.0 for a null, zero or negative digit count, otherwise 10^round_digit:
		// round_digit 2 gives 100.0 and round_digit 3 gives 1000.0.
		if (null==digitFactor) {
			digitFactor = 1.0d;
			if (round_digit!=null && round_digit>0) {
				digitFactor = Math.pow(10, round_digit);
			}
		}
		return digitFactor;
	}

	@Override
	public Double getPaypal_perc() {
		return paypal_perc;
	}

	public void setPaypal_perc(Double paypal_perc) {
		this.paypal_perc = paypal_perc;
	}
	
	@Override
	public Double getPaypal_fixed() {
		return paypal_fixed;
	}

	public void setPaypal_fixed(Double paypal_fixed) {
		this.paypal_fixed = paypal_fixed;
	}

	@Override
	public void parse(JsonNode n) {
		// A null node is rejected with a RuntimeException rather than leaving the current values
		// in place.
		if (null!=n) {
			lowest_price_step_perc = parseDouble(n, "lowest_price_step_perc");
			lowest_price_step_fixed = parseDouble(n, "lowest_price_step_fixed");
			lowest_price_markup_perc_min = parseDouble(n, "lowest_price_markup_perc_min");
			lowest_price_markup_fixed = parseDouble(n, "lowest_price_markup_fixed");
			lowest_price_include_fee_before_check = parseBoolean(n, "lowest_price_include_fee_before_check");
			round_digit = parseInteger(n, "round_digit");
			
			
			// These two use Jackson's path and asBoolean(false) instead of the helper, so a
			// missing key, or a value Jackson cannot read as a boolean, yields false and never
			// null.
			include_vat_price = n.path("include_vat_price").asBoolean(false);
			vat_exempt = n.path("vat_exempt").asBoolean(false);
			
			include_vat_marketplace_fee = parseBoolean(n,"include_vat_marketplace_fee");
			include_marketplace_fee = parseBoolean(n,"include_marketplace_fee");
            extrafee_perc = parseDouble(n,"extrafee_perc");
			round_decimal_up = parseBoolean(n,"round_decimal_up");
			accept_offer = parseBoolean(n,"accept_offer");
			use_lowest_price = parseBoolean(n,"use_lowest_price");
			
			accept_offer_min = parseDouble(n,"accept_offer_min");
			accept_offer_max = parseDouble(n,"accept_offer_max");
			
			vat_perc = parseDouble(n,"vat_perc");

			include_paypal_fee = parseBoolean(n,"include_paypal_fee");
			paypal_perc = parseDouble(n,"paypal_perc");
			paypal_fixed = parseDouble(n,"paypal_fixed");

			markup_perc = parseDouble(n,"markup_perc");
			markup_fixed = parseDouble(n,"markup_fixed");
			not_apply_lowest_price  = parseBoolean(n,"not_apply_lowest_price");
		} else {
			throw new RuntimeException("Input json node can't be null");
		}
		
	}

	/**
	 * Fills every field except digitFactor with fixed sample values: for example 22 % VAT, a 50 %
	 * plus 10 markup, a 4 % plus 0.5 PayPal fee, two rounding digits, and offers accepted between
	 * 100 and 1000.
	 */
	public void dummyValues() {
		include_vat_price = true;
		vat_exempt = false;
		include_vat_marketplace_fee = true;
		include_marketplace_fee = true;
		round_decimal_up = true;
		accept_offer = true;
		use_lowest_price = false;
		lowest_price_include_fee_before_check = false;
		accept_offer_min = 100.;
		accept_offer_max = 1000.;
		vat_perc = 22.;
		markup_perc = 50.;
        extrafee_perc = 0.;
		markup_fixed = 10.;
		lowest_price_step_perc = 1.;
		lowest_price_step_fixed = 0.01;
		lowest_price_markup_perc_min = 20.;
		lowest_price_markup_fixed = 10.;
		round_digit = 2;
		include_paypal_fee = true;
		paypal_perc = 4.;
		paypal_fixed = 0.5;
		not_apply_lowest_price = false;
	}

	@Override
	public Boolean getNot_apply_lowest_price() {
		return not_apply_lowest_price;
	}

	public void setNot_apply_lowest_price(Boolean not_apply_lowest_price) {
		this.not_apply_lowest_price = not_apply_lowest_price;
	}

}
