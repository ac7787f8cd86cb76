package com.veldeza.common.pricing;

/**
 * VAT calculator for prices that already include VAT: nothing is added to the base price, while
 * getVat gives the VAT share contained in a gross price (22% on 122 gives 22).
 */
public class VatAlreadyInPriceCalculator extends VatCalculator {

	public VatAlreadyInPriceCalculator(double vat_perc) {
		super(vat_perc);
	}

	@Override
	public double getVat(double price) {
		return price * getVat_perc() / (100 + getVat_perc());
	}

	@Override
	public double getVatForBasePrice(double price) {
		// Zero, because the base price already contains its VAT.
		return 0d;
	}
}
