package com.veldeza.common.pricing;

import com.veldeza.common.model.json.IMarkupSetting;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Final rounding of a listing price from the markup setting. With round_decimal_up the price goes
 * to the decimal just below the next integer (12.34 with 2 digits gives 12.99); otherwise it is
 * rounded half up to round_digit decimals (no digits rounds to the integer).
 */
public class RoundingCalculator {

	private final boolean roundDecimalUp;
	private final double digitFactor;

	public RoundingCalculator(IMarkupSetting markupSetting) {
		this.roundDecimalUp = Boolean.TRUE.equals(markupSetting.getRound_decimal_up());
		Double factor = markupSetting.getDigitFactor();
		// A null factor, or one below 1, becomes 1, which rounds to whole units.
		this.digitFactor = factor == null || factor < 1 ? 1d : factor;
	}

	public double apply(double price) {
		BigDecimal factor = BigDecimal.valueOf(digitFactor);
		if (roundDecimalUp) {
			if (digitFactor <= 1) {
				// Example: 12.01 gives 13, while 12.00 stays 12.
				return Math.ceil(price);
			}
			BigDecimal step = BigDecimal.ONE.divide(factor, 10, RoundingMode.HALF_UP);
			// Example: factor 100 gives step 0.01, so 12.34 becomes 12.99; a whole price such as
			// 12.00 also moves up, to 12.99.
			return BigDecimal.valueOf(Math.floor(price)).add(BigDecimal.ONE).subtract(step).doubleValue();
		}
		// Example: factor 100 turns 12.345 into 1234.5, then 1235, then 12.35.
		return BigDecimal.valueOf(price).multiply(factor).setScale(0, RoundingMode.HALF_UP)
				.divide(factor, 10, RoundingMode.HALF_UP).doubleValue();
	}
}
