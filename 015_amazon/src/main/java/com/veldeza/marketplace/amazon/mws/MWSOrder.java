/*
 * Adapts an MWS Order to the ApiOrder view by delegating each getter to the wrapped model.
 * Optional-returning getters wrap possibly absent strings with Optional.ofNullable, while the rest
 * pass values through as they are. Dates go through MWSUtils.convertDate and the status through
 * ApiOrderStatusEnum.fromValue. Address and total getters assume those parts exist, so callers
 * check getHasShippingAddress and getHasOrderTotal first.
 */
package com.veldeza.marketplace.amazon.mws;

import com.amazonservices.mws.orders._2013_09_01.model.Order;
import com.veldeza.amazon_api.enums.ApiOrderStatusEnum;
import com.veldeza.marketplace.amazon.ApiOrder;

import java.util.Date;
import java.util.Optional;

public class MWSOrder extends ApiOrder<Order> {

	public MWSOrder(Order order) {
		super(order);
	}

	@Override
	public Optional<String> getAmazonOrderId() {
		return Optional.ofNullable(getObject().getAmazonOrderId());
	}

	/**
	 * Returned as the raw model value without Optional wrapping, like the other plain String
	 * getters here, so it can be null.
	 */
	@Override
	public String getSellerOrderId() {
		return getObject().getSellerOrderId();
	}

	/**
	 * Purchase, last-update, latest-ship and latest-delivery dates all go through
	 * MWSUtils.convertDate, so they share its conversion rules.
	 */
	@Override
	public Date getPurchaseDate() {
		return MWSUtils.convertDate(getObject().getPurchaseDate());
	}

	@Override
	public Date getLastUpdateDate() {
		return MWSUtils.convertDate(getObject().getLastUpdateDate());
	}

	@Override
	public ApiOrderStatusEnum getOrderStatus() {
		// Maps the raw status string to ApiOrderStatusEnum; the result for unrecognized text
		// depends on fromValue.
		return ApiOrderStatusEnum.fromValue(getObject().getOrderStatus());
	}

	@Override
	public Optional<String> getFulfillmentChannel() {
		return Optional.ofNullable(getObject().getFulfillmentChannel());
	}

	@Override
	public String getSalesChannel() {
		return getObject().getSalesChannel();
	}

	@Override
	public String getOrderChannel() {
		return getObject().getOrderChannel();
	}

	@Override
	public Optional<String> getShipServiceLevel() {
		return Optional.ofNullable(getObject().getShipServiceLevel());
	}

	@Override
	public Integer getNumberOfItemsShipped() {
		return getObject().getNumberOfItemsShipped();
	}

	@Override
	public Integer getNumberOfItemsUnshipped() {
		return getObject().getNumberOfItemsUnshipped();
	}

	@Override
	public Optional<String> getPaymentMethod() {
		return Optional.ofNullable(getObject().getPaymentMethod());
	}

	@Override
	public String getMarketplaceId() {
		return getObject().getMarketplaceId();
	}

	@Override
	public String getBuyerEmail() {
		return getObject().getBuyerEmail();
	}

	@Override
	public Optional<String> getBuyerName() {
		return Optional.ofNullable(getObject().getBuyerName());
	}

	@Override
	public String getBuyerCounty() {
		return getObject().getBuyerCounty();
	}

	@Override
	public Optional<String> getShipmentServiceLevelCategory() {
		return Optional.ofNullable(getObject().getShipmentServiceLevelCategory());
	}

	@Override
	public String getOrderType() {
		return getObject().getOrderType();
	}

	@Override
	public Date getLatestShipDate() {
		return MWSUtils.convertDate(getObject().getLatestShipDate());
	}

	@Override
	public Date getLatestDeliveryDate() {
		return MWSUtils.convertDate(getObject().getLatestDeliveryDate());
	}

	@Override
	public Boolean getIsBusinessOrder() {
		return getObject().getIsBusinessOrder();
	}

	@Override
	public Optional<String> getPurchaseOrderNumber() {
		return Optional.ofNullable(getObject().getPurchaseOrderNumber());
	}

	@Override
	public Boolean getIsPrime() {
		return getObject().getIsPrime();
	}

	@Override
	public Boolean getIsPremiumOrder() {
		return getObject().getIsPremiumOrder();
	}

	@Override
	public String getReplacedOrderId() {
		return getObject().getReplacedOrderId();
	}

	@Override
	public Boolean getIsReplacementOrder() {
		return getObject().getIsReplacementOrder();
	}

	@Override
	public Boolean getIsEstimatedShipDateSet() {
		return getObject().getIsEstimatedShipDateSet();
	}

	/**
	 * Guard for every getAddr_ method below, since each of them dereferences the shipping address
	 * directly.
	 */
	@Override
	public Boolean getHasShippingAddress() {
		return getObject().getShippingAddress() != null;
	}

	@Override
	public Optional<String> getAddr_name() {
		// Throws NullPointerException when the order has no shipping address. An address with no
		// name yields Optional.empty().
		return Optional.ofNullable(getObject().getShippingAddress().getName());
	}

	@Override
	public Optional<String> getAddr_addressLine1() {
		return Optional.ofNullable(getObject().getShippingAddress().getAddressLine1());
	}

	@Override
	public Optional<String> getAddr_addressLine2() {
		return Optional.ofNullable(getObject().getShippingAddress().getAddressLine2());
	}

	@Override
	public Optional<String> getAddr_addressLine3() {
		return Optional.ofNullable(getObject().getShippingAddress().getAddressLine3());
	}

	@Override
	public Optional<String> getAddr_city() {
		return Optional.ofNullable(getObject().getShippingAddress().getCity());
	}

	@Override
	public Optional<String> getAddr_county() {
		return Optional.ofNullable(getObject().getShippingAddress().getCounty());
	}

	@Override
	public Optional<String> getAddr_stateOrRegion() {
		return Optional.ofNullable(getObject().getShippingAddress().getStateOrRegion());
	}

	@Override
	public Optional<String> getAddr_postalCode() {
		return Optional.ofNullable(getObject().getShippingAddress().getPostalCode());
	}

	@Override
	public Optional<String> getAddr_countryCode() {
		return Optional.ofNullable(getObject().getShippingAddress().getCountryCode());
	}

	@Override
	public Optional<String> getAddr_phone() {
		return Optional.ofNullable(getObject().getShippingAddress().getPhone());
	}

	/**
	 * Guard for getTotal_currencyCode and getTotal_amount, which throw NullPointerException when
	 * the total is absent.
	 */
	@Override
	public Boolean getHasOrderTotal() {
		return getObject().getOrderTotal() != null;
	}

	@Override
	public String getTotal_currencyCode() {
		return getObject().getOrderTotal().getCurrencyCode();
	}

	@Override
	public String getTotal_amount() {
		// Returns the amount text as the model holds it, unparsed; callers convert it to a number
		// themselves.
		return getObject().getOrderTotal().getAmount();
	}

	/**
	 * Differs from getIsBusinessOrder: it delegates to the model's isIsBusinessOrder accessor
	 * instead of getIsBusinessOrder.
	 */
	@Override
	public Boolean isIsBusinessOrder() {
		return getObject().isIsBusinessOrder();
	}
}
