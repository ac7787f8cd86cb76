package com.veldeza.common.pricing;

/**
 * Outcome of the lowest-price check: keep the last published price, fall back to the min price, or
 * use the price computed from the lowest competitor price.
 */
public class RepricingResult {

	public enum RepricingResultType {
		useLastPrice,
		useMinPrice,
		usePriceFromLowestPrice
	}

	private final RepricingResultType type;
	private final double price;
	private final double price_noshipping;

	/**
	 * Only the factories build results, so type and amounts always match.
	 */
	private RepricingResult(RepricingResultType type, double price, double price_noshipping) {
		this.type = type;
		this.price = price;
		this.price_noshipping = price_noshipping;
	}

	public static RepricingResult useLastPrice(double lastPrice, double lastPrice_noshipping) {
		return new RepricingResult(RepricingResultType.useLastPrice, lastPrice, lastPrice_noshipping);
	}

	/**
	 * Carries no amounts: both are 0, so callers must check the type before reading a price.
	 */
	public static RepricingResult useMinPrice() {
		return new RepricingResult(RepricingResultType.useMinPrice, 0d, 0d);
	}

	public static RepricingResult usePriceFromLowestPrice(double priceFromLowestPrice) {
		// The same amount serves as price and as price without shipping.
		return new RepricingResult(RepricingResultType.usePriceFromLowestPrice, priceFromLowestPrice, priceFromLowestPrice);
	}

	public RepricingResultType getType() {
		return type;
	}

	public double getPrice() {
		return price;
	}

	public double getPrice_noshipping() {
		return price_noshipping;
	}
}
