/*
 * Wraps a shipping address as the value of a PUT_ADDR cart update.
 */
package com.veldeza.supplier.life365;

record AddressValue(Life365_shipping_address spedizione) {
}
