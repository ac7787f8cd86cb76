/*
 * Product line of a PUT_PRODUCT cart body: product code and quantity.
 */
package com.veldeza.supplier.life365;

record ProductValue(String code, int qta) {
}
