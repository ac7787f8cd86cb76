/*
 * Adapts an SP-API order item to the order-item interface. Most money fields come in pairs: a
 * Boolean method named after the field tells whether it is present, and the matching _Amount
 * method reads it without checking, so callers test the first before the second. Item tax has no
 * such pair and gives zero when absent. Identifiers and title come wrapped in Optional; item price
 * and tax stay BigDecimal, while shipping, discounts and gift wrap become double. Gift wrap sits
 * under buyer info, and its presence check covers both levels.
 */
package com.veldeza.marketplace.amazon.sp_api;

import com.veldeza.amazon_api.sp_api.SpApiOrderItem;
import com.veldeza.marketplace.amazon.ApiOrderItem;

import java.math.BigDecimal;
import java.util.Optional;

public class SpApiOrderItemWrp extends ApiOrderItem<SpApiOrderItem> {

	public SpApiOrderItemWrp(SpApiOrderItem object) {
		super(object);
	}

	@Override
	public Boolean getItemPrice() {
		return this.getObject().getItemPrice() != null;
	}

	@Override
	public BigDecimal getItemPrice_Amount() {
		// Dereferences the price directly; getItemPrice must have returned true first.
		return this.getObject().getItemPrice().getAmount();
	}

	@Override
	public int getQuantityOrdered() {
		return this.getObject().getQuantityOrdered();

	}

	@Override
	public Optional<String> getASIN() {
		return Optional.ofNullable(this.getObject().getASIN());
	}

	@Override
	public Optional<String> getOrderItemId() {
		return Optional.ofNullable(this.getObject().getOrderItemId());
	}

	@Override
	public Optional<String> getSellerSKU() {
		return Optional.ofNullable(this.getObject().getSellerSKU());
	}

	@Override
	public Optional<String> getTitle() {
		return Optional.ofNullable(this.getObject().getTitle());
	}

	@Override
	public BigDecimal getItemTax_Amount() {
		// Item tax has no presence check, so a missing tax entry counts as zero tax.
		if (this.getObject().getItemTax() == null) {
			return BigDecimal.ZERO;
		}
		return this.getObject().getItemTax().getAmount();
	}

	@Override
	public Boolean getShippingPrice() {
		return this.getObject().getShippingPrice() != null;
	}

	@Override
	public Double getShippingPrice_Amount() {
		// doubleValue may lose precision that the BigDecimal item price and tax keep.
		return this.getObject().getShippingPrice().getAmount().doubleValue();
	}

	@Override
	public Boolean getPromotionDiscount() {
		return this.getObject().getPromotionDiscount() != null;
	}

	@Override
	public Double getPromotionDiscount_Amount() {
		return this.getObject().getPromotionDiscount().getAmount().doubleValue();
	}

	@Override
	public Boolean getShippingDiscount() {
		return this.getObject().getShippingDiscount() != null;
	}

	@Override
	public Double getShippingDiscount_Amount() {
		return this.getObject().getShippingDiscount().getAmount().doubleValue();
	}

	@Override
	public Boolean getGiftWrapPrice() {
		return this.getObject().getBuyerInfo() != null && this.getObject().getBuyerInfo().getGiftWrapPrice() != null;
	}

	@Override
	public Double getGiftWrapPrice_Amount() {
		// Depends on getGiftWrapPrice being true, since both buyer info and the gift-wrap price
		// are dereferenced here.
		return this.getObject().getBuyerInfo().getGiftWrapPrice().getAmount().doubleValue();
	}

}
