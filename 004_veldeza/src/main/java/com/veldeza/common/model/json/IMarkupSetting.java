/*
 * Declares read-only access to a markup pricing configuration made of Boolean switches, Double
 * amounts and percentages, and an Integer rounding digit. The wrapper types let any setting be
 * null, so callers must handle unset values. No setters are declared, so implementers decide how
 * the values are filled.
 */
package com.veldeza.common.model.json;

public interface IMarkupSetting {

	public Boolean getInclude_paypal_fee();

	public Boolean getInclude_vat_price();

	public Boolean getInclude_vat_marketplace_fee();

	public Boolean getInclude_marketplace_fee();

	public Boolean getRound_decimal_up();

	public Boolean getAccept_offer();

	public Boolean getUse_lowest_price();

	public Boolean getLowest_price_include_fee_before_check();

	public Double getAccept_offer_min();

	public Double getAccept_offer_max();

	public Double getVat_perc();

	public Double getMarkup_perc();

	public Double getMarkup_fixed();

	public Double getLowest_price_step_perc();

	public Double getLowest_price_step_fixed();

	public Double getLowest_price_markup_perc_min();

	public Double getLowest_price_markup_fixed();

	public Integer getRound_digit();

	public Double getDigitFactor();

	public Double getPaypal_perc();

	public Double getPaypal_fixed();

	public Boolean getNot_apply_lowest_price();

	public Boolean getVat_exempt();

	public Double getExtrafee_perc();

}
