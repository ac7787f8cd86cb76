/*
 * Empty marker interface implemented by both the legacy and the BigDecimal profit calculators.
 */
package com.veldeza.profit.calculation;

public interface ProfitCalculator {

}
