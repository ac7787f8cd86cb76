/*
 * Adapts an SP-API order to the order interface, mostly passing fields through but treating
 * missing values differently from field to field. Some getters return Optional, some return the
 * raw value or null, and a few substitute an empty string. Buyer-info getters check the buyer info
 * object first; shipping-address getters do not, so getHasShippingAddress must be true before any
 * getAddr_ call. The order total is exposed as a currency code and the amount's string form, both
 * "" when no total exists.
 */
package com.veldeza.marketplace.amazon.sp_api;

import com.veldeza.amazon_api.enums.ApiOrderStatusEnum;
import com.veldeza.amazon_api.sp_api.SpApiOrder;
import com.veldeza.marketplace.amazon.ApiOrder;

import java.util.Date;
import java.util.Optional;

public class SpApiOrderWrp extends ApiOrder<SpApiOrder> {

	public SpApiOrderWrp(SpApiOrder order) {
		super(order);
	}

	@Override
	public Optional<String> getAmazonOrderId() {
		return Optional.ofNullable(this.getObject().getAmazonOrderId());
	}

	@Override
	public String getSellerOrderId() {
		return this.getObject().getSellerOrderId();
	}

	@Override
	public Date getPurchaseDate() {
		return this.getObject().getPurchaseDate();
	}

	@Override
	public Date getLastUpdateDate() {
		return this.getObject().getLastUpdateDate();
	}

	@Override
	public ApiOrderStatusEnum getOrderStatus() {
		return this.getObject().getOrderStatus();
	}

	@Override
	public Optional<String> getFulfillmentChannel() {
		// A missing channel gives a present Optional holding "", not an empty Optional; only a
		// channel whose value is null yields Optional.empty.
		return Optional
				.ofNullable(this.getObject().getFulfillmentChannel() != null ? this.getObject().getFulfillmentChannel().getValue() : "");
	}

	@Override
	public String getSalesChannel() {
		return this.getObject().getSalesChannel();
	}

	@Override
	public String getOrderChannel() {
		return this.getObject().getOrderChannel();
	}

	@Override
	public Optional<String> getShipServiceLevel() {
		return Optional.ofNullable(this.getObject().getShipServiceLevel());
	}

	@Override
	public Integer getNumberOfItemsShipped() {
		return this.getObject().getNumberOfItemsShipped();
	}

	@Override
	public Integer getNumberOfItemsUnshipped() {
		return this.getObject().getNumberOfItemsUnshipped();
	}

	@Override
	public Optional<String> getPaymentMethod() {
		// Same pattern as the fulfillment channel: a missing payment method gives Optional of "",
		// so isPresent alone does not mean a method was set.
		return Optional
				.ofNullable(this.getObject().getPaymentMethod() != null ? this.getObject().getPaymentMethod().getValue() : "");
	}

	@Override
	public String getMarketplaceId() {
		return this.getObject().getMarketplaceId();
	}

	@Override
	public String getBuyerEmail() {
		// Gives null, not "", when buyer info is absent, unlike getOrderType.
		return this.getObject().getBuyerInfo() != null ? this.getObject().getBuyerInfo().getBuyerEmail() : null;
	}

	@Override
	public Optional<String> getBuyerName() {
		// Empty both when buyer info is missing and when it holds no name.
		return Optional.ofNullable(this.getObject().getBuyerInfo() != null ? this.getObject().getBuyerInfo().getBuyerName() : null);
	}

	@Override
	public String getBuyerCounty() {
		// Null when buyer info is absent or carries no county.
		return this.getObject().getBuyerInfo() != null ? this.getObject().getBuyerInfo().getBuyerCounty() : null;
	}

	@Override
	public Optional<String> getShipmentServiceLevelCategory() {
		return Optional.ofNullable(this.getObject().getShipmentServiceLevelCategory());
	}

	@Override
	public String getOrderType() {
		// Plain-string form of the enum-to-value pattern: "" when no order type is set, with no
		// Optional wrapper.
		return this.getObject().getOrderType() != null ? this.getObject().getOrderType().getValue() : "";
	}

	@Override
	public Date getLatestShipDate() {
		return this.getObject().getLatestShipDate();
	}

	@Override
	public Date getLatestDeliveryDate() {
		return this.getObject().getLatestDeliveryDate();
	}

	@Override
	public Boolean getIsBusinessOrder() {
		// The boxed value passes through unchanged, null included; isIsBusinessOrder returns the
		// same value.
		return this.getObject().getIsBusinessOrder();
	}

	@Override
	public Optional<String> getPurchaseOrderNumber() {
		// Empty Optional when either buyer info or its purchase order number is missing.
		return Optional.ofNullable(this.getObject().getBuyerInfo() != null ? this.getObject().getBuyerInfo().getPurchaseOrderNumber() : null);
	}

	@Override
	public Boolean getIsPrime() {
		return this.getObject().getIsPrime();
	}

	@Override
	public Boolean getIsPremiumOrder() {
		return this.getObject().getIsPremiumOrder();
	}

	@Override
	public String getReplacedOrderId() {
		return this.getObject().getReplacedOrderId();
	}

	@Override
	public Boolean getIsReplacementOrder() {
		return this.getObject().getIsReplacementOrder();
	}

	@Override
	public Boolean getIsEstimatedShipDateSet() {
		return this.getObject().getIsEstimatedShipDateSet();
	}

	@Override
	public Boolean getHasShippingAddress() {
		// Guard for every getAddr_ method below, all of which dereference the address without
		// checking it.
		return this.getObject().getShippingAddress() != null;
	}

	@Override
	public Optional<String> getAddr_name() {
		// Optional wraps only the field, so a missing address throws NullPointerException here
		// instead of giving an empty Optional.
		return Optional.ofNullable(this.getObject().getShippingAddress().getName());
	}

	@Override
	public Optional<String> getAddr_addressLine1() {
		return Optional.ofNullable(this.getObject().getShippingAddress().getAddressLine1());
	}

	@Override
	public Optional<String> getAddr_addressLine2() {
		return Optional.ofNullable(this.getObject().getShippingAddress().getAddressLine2());
	}

	@Override
	public Optional<String> getAddr_addressLine3() {
		return Optional.ofNullable(this.getObject().getShippingAddress().getAddressLine3());
	}

	@Override
	public Optional<String> getAddr_city() {
		return Optional.ofNullable(this.getObject().getShippingAddress().getCity());
	}

	@Override
	public Optional<String> getAddr_county() {
		return Optional.ofNullable(this.getObject().getShippingAddress().getCounty());
	}

	@Override
	public Optional<String> getAddr_stateOrRegion() {
		return Optional.ofNullable(this.getObject().getShippingAddress().getStateOrRegion());
	}

	@Override
	public Optional<String> getAddr_postalCode() {
		return Optional.ofNullable(this.getObject().getShippingAddress().getPostalCode());
	}

	@Override
	public Optional<String> getAddr_countryCode() {
		return Optional.ofNullable(this.getObject().getShippingAddress().getCountryCode());
	}

	@Override
	public Optional<String> getAddr_phone() {
		return Optional.ofNullable(this.getObject().getShippingAddress().getPhone());
	}

	@Override
	public Boolean getHasOrderTotal() {
		// Presence check for the total; the two total getters below also test it themselves and
		// fall back to "".
		return this.getObject().getOrderTotal() != null;
	}

	@Override
	public String getTotal_currencyCode() {
		return this.getObject().getOrderTotal() != null ? this.getObject().getOrderTotal().getCurrencyCode() : "";
	}

	@Override
	public String getTotal_amount() {
		// Needs both the total and its amount; either one missing gives "", so "" does not show
		// which one was absent.
		return this.getObject().getOrderTotal() != null && this.getObject().getOrderTotal().getAmount() != null
				? this.getObject().getOrderTotal().getAmount().toString()
				: "";
	}

	@Override
	public Boolean isIsBusinessOrder() {
		// Returns exactly what getIsBusinessOrder returns; both are overrides of the base class.
		return this.getObject().getIsBusinessOrder();
	}

}
