/*
 * Lists the supplier calls the driver makes, roughly in the order it makes them: create a cart,
 * add products, set the address and dropshipping, create and confirm the order, then read it back.
 * The driver uses the two maps to turn ISO2 country codes and uppercased province names into
 * numeric ids.
 */
package com.veldeza.supplier.life365;

import java.util.Map;

public interface Life365RestClient {
    public abstract Life365Cart createCart();
    public abstract Life365Cart addProductToCart(Life365Cart.Id cartId, String sku, int quantity);
    public abstract Life365Order createOrderFromCart(Life365Cart.Id cartId);
    public abstract Life365Cart setOrderShippingAddress(Life365Cart.Id cartId, Life365_shipping_address shippingAddress);
    public abstract Life365Cart setDropshipping(Life365Cart.Id cartId, boolean enabled);
    public abstract Life365Order confirmOrder(Life365Order.Id orderId);
    public abstract Life365Order getOrder(Life365Order.Id orderId);
    public abstract Map<String, Integer> getMapCountryToId();
    public abstract Map<String, Integer> getMapCityToId(int countryId);
}
