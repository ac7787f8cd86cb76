package com.veldeza.common.pricing;

/**
 * vat_perc is a percentage, not a fraction: 22 means 22%, so getVat(100) returns 22.
 */
public class VatCalculator {
	private final double vat_perc;

	public VatCalculator(double vat_perc) {
		this.vat_perc = vat_perc;
	}
	/**
	 * given a base price return the VAT on it
	 */
	public double getVat(double price) {
		return price * this.vat_perc / 100;
	}

	public double getVat_perc() {
		return vat_perc;
	}
	
	public double getVatForBasePrice(double price) {
		return this.getVat(price);
	}
}
