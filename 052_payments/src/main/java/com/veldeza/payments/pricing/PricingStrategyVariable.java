package com.veldeza.payments.pricing;

/**
 * to represent a strategy to evaluate the sum of order's values in a given time interval
*/
abstract class  PricingStrategyVariable extends PricingStrategy {
	
	/**
	 * Adds nothing to PricingStrategy apart from this constructor.
	 */
	public PricingStrategyVariable(PricingContext pricingContext) {
		super(pricingContext);
	}
}
