package com.veldeza.common.pricing;

/**
 * Shipping of a listing price: the shipping price charged to the buyer, its cost, and whether the
 * price is folded into the product price or charged apart.
 */
public class Shipping {

	private final double price_shipping;
	private final double cost_shipping;
	private final boolean shipping_fee_in_product_price;

	public Shipping(double price_shipping, double cost_shipping, Boolean shipping_fee_in_product_price) {
		this.price_shipping = price_shipping;
		this.cost_shipping = cost_shipping;
		// Null counts as false: shipping is charged apart unless the flag is explicitly true.
		this.shipping_fee_in_product_price = Boolean.TRUE.equals(shipping_fee_in_product_price);
	}

	public double _getPrice_shipping() {
		return price_shipping;
	}

	public double getCost_shipping() {
		return cost_shipping;
	}

	public boolean isShipping_fee_in_product_price() {
		return shipping_fee_in_product_price;
	}
}
