/*
 * Converts amounts between the catalog currency and the marketplace channel currency using one
 * fixed ratio. Catalog to channel multiplies by the ratio, and channel to catalog divides by it.
 */
package com.veldeza.common.pricing;

public class CurrencyCalculator {

	/**
	 * Shared identity instance: ratio 1, both currencies "EUR", conversions return their input
	 * unchanged, and isEur is always true.
	 */
	public static final CurrencyCalculator EUR = new CurrencyCalculator(1, "EUR", "EUR") {

		public double fromCatalogToMarketplaceChannelCurrency(double input) {
			return input;
		}

		public double fromMarketplaceChannelToCatalogCurrency(double input) {
			return input;
		}

		public boolean isEur() {
			return true;
		}
	};

	/**
	 * Channel units per catalog unit. With a ratio of 1.1, 100 catalog becomes 110 channel, and
	 * 110 channel converts back to 100. A ratio of 0 makes the reverse conversion divide by zero,
	 * giving Infinity or NaN.
	 */
	private final double fromCatalogToChannelCurrencyRatio;

	private final String catalogCurrency;
	private final String marketplaceChannelCurrency;

	public CurrencyCalculator(double fromCatalogToChannelCurrencyRatio, String catalogCurrency,
			String marketplaceChannelCurrency) {
		super();
		this.fromCatalogToChannelCurrencyRatio = fromCatalogToChannelCurrencyRatio;
		this.catalogCurrency = catalogCurrency;
		this.marketplaceChannelCurrency = marketplaceChannelCurrency;
	}

	public double getFromCatalogToMarketplaceChannelCurrencyRatio() {
		return fromCatalogToChannelCurrencyRatio;
	}

	public double fromCatalogToMarketplaceChannelCurrency(double input) {
		return input * this.fromCatalogToChannelCurrencyRatio;
	}

	public String getCatalogCurrency() {
		return catalogCurrency;
	}

	public String getMarketplaceChannelCurrency() {
		return marketplaceChannelCurrency;
	}

	/**
	 * Compares the two currency codes, so any calculator whose two codes match reports true, not
	 * just EUR. A null catalog currency throws NullPointerException here.
	 */
	public boolean isEur() {
		return this.catalogCurrency.equals(this.marketplaceChannelCurrency);
	}

	public double fromMarketplaceChannelToCatalogCurrency(double input) {
		return input / this.fromCatalogToChannelCurrencyRatio;
	}
}
