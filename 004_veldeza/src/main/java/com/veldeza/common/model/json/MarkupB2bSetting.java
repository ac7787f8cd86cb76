/*
 * Holds B2B price-markup settings read from JSON. They cover VAT handling, marketplace-fee flags,
 * percentage and fixed markups, rounding, lowest-price stepping and five quantity-discount tiers.
 * Unknown JSON properties are skipped, and each annotated field binds under its own snake_case
 * name. Many interface getters replace a null field with false or zero and store that default, so
 * the object changes on first read; the other getters return the raw field, which may be null. The
 * offer and PayPal members are fixed: the flags return false, the amounts throw, and all of them
 * are kept out of JSON.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MarkupB2bSetting implements IMarkupSetting {

	/**
	 * One shared boxed zero serves as the default for every Double field; Double is immutable, so
	 * sharing the instance cannot leak changes between fields.
	 */
	private static final Double ZERO = 0d; 
	
	/**
	 * Initializers apply only when the object is constructed; a JSON property given as null
	 * overwrites them with null, which is why several getters below check for null again.
	 */
	@JsonProperty
	private Boolean include_vat_price = false;
	@JsonProperty
	private Boolean vat_exempt = false;
	@JsonProperty
	private Boolean include_vat_marketplace_fee = false;
	/**
	 * Has no initializer, so it stays null until getExtrafee_perc stores zero in its place;
	 * vat_perc below behaves the same way through getVat_perc.
	 */
	@JsonProperty
	private Double extrafee_perc;
	@JsonProperty
	private Boolean include_marketplace_fee = false;
	@JsonProperty
	private Boolean round_decimal_up = false;
	@JsonProperty
	private Double vat_perc;

	// lowest price settings
	@JsonProperty
	private Boolean use_lowest_price = false;
	@JsonProperty
	private Double lowest_price_step_perc = 0d;
	@JsonProperty
	private Double lowest_price_step_fixed = 0d;
	@JsonProperty
	private Double lowest_price_markup_perc_min = ZERO;
	@JsonProperty
	private Double lowest_price_markup_fixed = ZERO;
	@JsonProperty
	private Boolean lowest_price_include_fee_before_check = false;

	@JsonProperty
	private Boolean not_apply_lowest_price = false;
	@JsonProperty
	private Double markup_perc = ZERO;
	@JsonProperty
	private Double markup_fixed = ZERO;
	/**
	 * Read by getDigitFactor to build the rounding factor; left null when absent from the JSON.
	 */
	@JsonProperty
	private Integer round_digit;
	@JsonProperty
	private Boolean only_b2b_price = false;

	@JsonProperty
	private Boolean discount_by_quantity = false;
	/**
	 * Stored and returned as given, with no default, so callers may receive null.
	 */
	@JsonProperty
	private Integer discount_type;
	
	/**
	 * The five tiers share one layout: an enable flag with a false default, plus a lower bound, an
	 * absolute price and a percentage that stay null unless set. Tiers are reached by number
	 * through the _get helpers near the end.
	 */
	@JsonProperty
	private Boolean qty_enabled1 = false;
	@JsonProperty
	private Integer qty_lower_bound1;
	@JsonProperty
	private Double quantity_price1;
	@JsonProperty
	private Double quantity_price_perc1;

	@JsonProperty
	private Boolean qty_enabled2 = false;
	@JsonProperty
	private Integer qty_lower_bound2;
	@JsonProperty
	private Double quantity_price2;
	@JsonProperty
	private Double quantity_price_perc2;

	@JsonProperty
	private Boolean qty_enabled3 = false;
	@JsonProperty
	private Integer qty_lower_bound3;
	@JsonProperty
	private Double quantity_price3;
	@JsonProperty
	private Double quantity_price_perc3;

	@JsonProperty
	private Boolean qty_enabled4 = false;
	@JsonProperty
	private Integer qty_lower_bound4;
	@JsonProperty
	private Double quantity_price4;
	@JsonProperty
	private Double quantity_price_perc4;

	@JsonProperty
	private Boolean qty_enabled5 = false;
	@JsonProperty
	private Integer qty_lower_bound5;
	@JsonProperty
	private Double quantity_price5;
	@JsonProperty
	private Double quantity_price_perc5;
	
	/**
	 * Keyed by string and may be null; the getter hands back the stored map itself, not a copy.
	 */
	@JsonProperty
	private Map<String, FieldSettingConstraint> fieldConstraints;
	
	/**
	 * Cache for getDigitFactor, excluded from JSON so it is rebuilt from round_digit after each
	 * read.
	 */
	@JsonIgnore
	private Double digitFactor;

	@Override
	public Boolean getInclude_vat_price() {
		// Writes false back into the field, so a null coming from JSON becomes false both for this
		// read and for later serialization.
		if (include_vat_price == null) {
			include_vat_price = false;
		}
		return include_vat_price;
	}

	public void setInclude_vat_price(Boolean include_vat_price) {
		this.include_vat_price = include_vat_price;
	}

	@Override
	public Boolean getVat_exempt() {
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
		// No null check here, unlike include_vat_price, so a JSON null reaches the caller as null.
		return include_vat_marketplace_fee;
	}

	public void setInclude_vat_marketplace_fee(Boolean include_vat_marketplace_fee) {
		this.include_vat_marketplace_fee = include_vat_marketplace_fee;
	}

	@Override
	public Boolean getInclude_marketplace_fee() {
		if (include_marketplace_fee == null) {
			include_marketplace_fee = false;
		}
		return include_marketplace_fee;
	}

	public void setInclude_marketplace_fee(Boolean include_marketplace_fee) {
		this.include_marketplace_fee = include_marketplace_fee;
	}

	@Override
	public Boolean getRound_decimal_up() {
		// Returns the raw field; it is null when the JSON carried null.
		return round_decimal_up;
	}

	public void setRound_decimal_up(Boolean round_decimal_up) {
		this.round_decimal_up = round_decimal_up;
	}

	@Override
	public Double getVat_perc() {
		// A missing or null rate is stored as zero, so VAT arithmetic on the result never unboxes
		// a null.
		if (vat_perc == null) {
			vat_perc = ZERO;
		}
		return vat_perc;
	}

	public void setVat_perc(Double vat_perc) {
		this.vat_perc = vat_perc;
	}

	@Override
	public Double getMarkup_perc() {
		// Same store-on-read default as vat_perc; markup_fixed below does the same.
		if (markup_perc == null) {
			markup_perc = ZERO;
		}
		return markup_perc;
	}

	public void setMarkup_perc(Double markup_perc) {
		this.markup_perc = markup_perc;
	}

	@Override
	public Double getMarkup_fixed() {
		if (markup_fixed == null) {
			markup_fixed = ZERO;
		}
		return markup_fixed;
	}

	public void setMarkup_fixed(Double markup_fixed) {
		this.markup_fixed = markup_fixed;
	}

	@Override
	public Integer getRound_digit() {
		// May be null; getDigitFactor treats null, zero and negative values alike.
		return round_digit;
	}

	public void setRound_digit(Integer round_digit) {
		this.round_digit = round_digit;
	}
	
	@Override
	public Double getDigitFactor() {
		// Computed once and cached. For round_digit 2 the factor is 10^2 = 100.0, and for null, 0
		// or -1 it stays 1.0. A later setRound_digit call does not reset the cache, so the first
		// value is kept.
		if (null == digitFactor) {
			digitFactor = new Double(1);
			if (round_digit != null && round_digit > 0) {
				digitFactor = Math.pow(10, round_digit);
			}
		}
		return digitFactor;
	}

	public Boolean getDiscount_by_quantity() {
		// Raw field without a null default, unlike the include_* getters.
		return discount_by_quantity;
	}

	public void setDiscount_by_quantity(Boolean discount_by_quantity) {
		this.discount_by_quantity = discount_by_quantity;
	}

	public Integer getDiscount_type() {
		return discount_type;
	}

	public void setDiscount_type(Integer discount_type) {
		this.discount_type = discount_type;
	}

	

	/**
	 * Replaces the whole map reference; entries are not merged with the previous map.
	 */
	public void setFieldConstraints(Map<String, FieldSettingConstraint> fieldConstraints) {
		this.fieldConstraints = fieldConstraints;
	}
	public Map<String, FieldSettingConstraint> getFieldConstraints() {
		return fieldConstraints;
	}

	/**
	 * The tier getters and setters from here on pass values through unchanged; null handling for
	 * the enable flags is done in _getQty_enabled.
	 */
	public Boolean getQty_enabled1() {
		return qty_enabled1;
	}

	public void setQty_enabled1(Boolean qty_enabled1) {
		this.qty_enabled1 = qty_enabled1;
	}

	public Integer getQty_lower_bound1() {
		return qty_lower_bound1;
	}

	public void setQty_lower_bound1(Integer qty_lower_bound1) {
		this.qty_lower_bound1 = qty_lower_bound1;
	}

	public Double getQuantity_price1() {
		return quantity_price1;
	}

	public void setQuantity_price1(Double quantity_price1) {
		this.quantity_price1 = quantity_price1;
	}

	public Double getQuantity_price_perc1() {
		return quantity_price_perc1;
	}

	public void setQuantity_price_perc1(Double quantity_price_perc1) {
		this.quantity_price_perc1 = quantity_price_perc1;
	}

	public Boolean getQty_enabled2() {
		return qty_enabled2;
	}

	public void setQty_enabled2(Boolean qty_enabled2) {
		this.qty_enabled2 = qty_enabled2;
	}

	public Integer getQty_lower_bound2() {
		return qty_lower_bound2;
	}

	public void setQty_lower_bound2(Integer qty_lower_bound2) {
		this.qty_lower_bound2 = qty_lower_bound2;
	}

	public Double getQuantity_price2() {
		return quantity_price2;
	}

	public void setQuantity_price2(Double quantity_price2) {
		this.quantity_price2 = quantity_price2;
	}

	public Double getQuantity_price_perc2() {
		return quantity_price_perc2;
	}

	public void setQuantity_price_perc2(Double quantity_price_perc2) {
		this.quantity_price_perc2 = quantity_price_perc2;
	}

	public Boolean getQty_enabled3() {
		return qty_enabled3;
	}

	public void setQty_enabled3(Boolean qty_enabled3) {
		this.qty_enabled3 = qty_enabled3;
	}

	public Integer getQty_lower_bound3() {
		return qty_lower_bound3;
	}

	public void setQty_lower_bound3(Integer qty_lower_bound3) {
		this.qty_lower_bound3 = qty_lower_bound3;
	}

	public Double getQuantity_price3() {
		return quantity_price3;
	}

	public void setQuantity_price3(Double quantity_price3) {
		this.quantity_price3 = quantity_price3;
	}

	public Double getQuantity_price_perc3() {
		return quantity_price_perc3;
	}

	public void setQuantity_price_perc3(Double quantity_price_perc3) {
		this.quantity_price_perc3 = quantity_price_perc3;
	}

	public Boolean getQty_enabled4() {
		return qty_enabled4;
	}

	public void setQty_enabled4(Boolean qty_enabled4) {
		this.qty_enabled4 = qty_enabled4;
	}

	public Integer getQty_lower_bound4() {
		return qty_lower_bound4;
	}

	public void setQty_lower_bound4(Integer qty_lower_bound4) {
		this.qty_lower_bound4 = qty_lower_bound4;
	}

	public Double getQuantity_price4() {
		return quantity_price4;
	}

	public void setQuantity_price4(Double quantity_price4) {
		this.quantity_price4 = quantity_price4;
	}

	public Double getQuantity_price_perc4() {
		return quantity_price_perc4;
	}

	public void setQuantity_price_perc4(Double quantity_price_perc4) {
		this.quantity_price_perc4 = quantity_price_perc4;
	}

	public Boolean getQty_enabled5() {
		return qty_enabled5;
	}

	public void setQty_enabled5(Boolean qty_enabled5) {
		this.qty_enabled5 = qty_enabled5;
	}

	public Integer getQty_lower_bound5() {
		return qty_lower_bound5;
	}

	public void setQty_lower_bound5(Integer qty_lower_bound5) {
		this.qty_lower_bound5 = qty_lower_bound5;
	}

	public Double getQuantity_price5() {
		return quantity_price5;
	}

	public void setQuantity_price5(Double quantity_price5) {
		this.quantity_price5 = quantity_price5;
	}

	public Double getQuantity_price_perc5() {
		return quantity_price_perc5;
	}

	public void setQuantity_price_perc5(Double quantity_price_perc5) {
		this.quantity_price_perc5 = quantity_price_perc5;
	}

	@Override
	@JsonIgnore
	public Boolean getAccept_offer() {
		return false;
	}

	@Override
	public Boolean getUse_lowest_price() {
		// Null becomes false and is stored, as with the VAT flags.
		if (use_lowest_price == null) {
			use_lowest_price = false;
		}
		return use_lowest_price;
	}

	@Override
	public Boolean getLowest_price_include_fee_before_check() {
		// Returns the raw field; null is possible if the JSON set it explicitly.
		return lowest_price_include_fee_before_check;
	}

	@Override
	@JsonIgnore
	public Double getAccept_offer_min() {
		throw new UnsupportedOperationException();
	}

	@Override
	@JsonIgnore
	public Double getAccept_offer_max() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Double getLowest_price_step_perc() {
		// The four lowest-price number getters share this pattern: null is replaced by zero and
		// stored.
		if (lowest_price_step_perc == null) {
			lowest_price_step_perc = ZERO;
		}
		return lowest_price_step_perc;
	}

	@Override
	public Double getLowest_price_step_fixed() {
		if (lowest_price_step_fixed == null) {
			lowest_price_step_fixed = ZERO;
		}
		return lowest_price_step_fixed;
	}

	@Override
	public Double getLowest_price_markup_perc_min() {
		if (lowest_price_markup_perc_min == null) {
			lowest_price_markup_perc_min = ZERO;
		}
		return lowest_price_markup_perc_min;
	}

	@Override
	public Double getLowest_price_markup_fixed() {
		if (lowest_price_markup_fixed == null) {
			lowest_price_markup_fixed = ZERO;
		}
		return lowest_price_markup_fixed;
	}

	@Override
	@JsonIgnore
	public Boolean getInclude_paypal_fee() {
		return false;
	}

	@Override
	@JsonIgnore
	public Double getPaypal_perc() {
		throw new UnsupportedOperationException();
	}

	@Override
	@JsonIgnore
	public Double getPaypal_fixed() {
		throw new UnsupportedOperationException();
	}

	@Override
	@JsonIgnore
	public Boolean getNot_apply_lowest_price() {
		// Returns the raw field, so callers may receive null.
		return not_apply_lowest_price;
	}

	public void setNot_apply_lowest_price(Boolean not_apply_lowest_price) {
		this.not_apply_lowest_price = not_apply_lowest_price;
	}


	public Boolean getOnly_b2b_price() {
		// No null default; callers get exactly what was deserialized or set.
		return only_b2b_price;
	}

	public void setOnly_b2b_price(Boolean only_b2b_price) {
		this.only_b2b_price = only_b2b_price;
	}

	@Override
	public Double getExtrafee_perc() {
		// A missing extra-fee percentage is stored as zero on first read.
		if (extrafee_perc == null) {
			extrafee_perc = ZERO;
		}
		return extrafee_perc;
	}

	public void setExtrafee_perc(Double extrafee_perc) {
		this.extrafee_perc = extrafee_perc;
	}
	
	@JsonIgnore
	public boolean _getQty_enabled(int i) {
		if (i == 1) return Boolean.TRUE.equals(getQty_enabled1());
		if (i == 2) return Boolean.TRUE.equals(getQty_enabled2());
		if (i == 3) return Boolean.TRUE.equals(getQty_enabled3());
		if (i == 4) return Boolean.TRUE.equals(getQty_enabled4());
		if (i == 5) return Boolean.TRUE.equals(getQty_enabled5());
		throw new UnsupportedOperationException();
	}
	@JsonIgnore
	public Integer _getQty_lower_bound(int i) {
		if (i == 1) return getQty_lower_bound1();
		if (i == 2) return getQty_lower_bound2();
		if (i == 3) return getQty_lower_bound3();
		if (i == 4) return getQty_lower_bound4();
		if (i == 5) return getQty_lower_bound5();
		throw new UnsupportedOperationException();
	}
	@JsonIgnore
	public Double _getQuantity_price_perc(int i) {
		if (i == 1) return getQuantity_price_perc1();
		if (i == 2) return getQuantity_price_perc2();
		if (i == 3) return getQuantity_price_perc3();
		if (i == 4) return getQuantity_price_perc4();
		if (i == 5) return getQuantity_price_perc5();
		throw new UnsupportedOperationException();
	}
	@JsonIgnore
	public Double _getQuantity_price(int i) {
		if (i == 1) return getQuantity_price1();
		if (i == 2) return getQuantity_price2();
		if (i == 3) return getQuantity_price3();
		if (i == 4) return getQuantity_price4();
		if (i == 5) return getQuantity_price5();
		throw new UnsupportedOperationException();
	}
	
	/**
	 * These lowest-price setters accept null; the matching getters replace it with false or zero
	 * on the next read.
	 */
	public void setUse_lowest_price(Boolean use_lowest_price) {
		this.use_lowest_price = use_lowest_price;
	}
	public void setLowest_price_step_perc(Double lowest_price_step_perc) {
		this.lowest_price_step_perc = lowest_price_step_perc;
	}
	public void setLowest_price_step_fixed(Double lowest_price_step_fixed) {
		this.lowest_price_step_fixed = lowest_price_step_fixed;
	}
	public void setLowest_price_markup_perc_min(Double lowest_price_markup_perc_min) {
		this.lowest_price_markup_perc_min = lowest_price_markup_perc_min;
	}
	public void setLowest_price_markup_fixed(Double lowest_price_markup_fixed) {
		this.lowest_price_markup_fixed = lowest_price_markup_fixed;
	}
	/**
	 * Unlike the setters above, a null stored here is returned as null by its getter, which has no
	 * default.
	 */
	public void setLowest_price_include_fee_before_check(Boolean lowest_price_include_fee_before_check) {
		this.lowest_price_include_fee_before_check = lowest_price_include_fee_before_check;
	}
	
}
