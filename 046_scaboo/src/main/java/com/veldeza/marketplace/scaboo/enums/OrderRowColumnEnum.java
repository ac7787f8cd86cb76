/*
 * Names fourteen order row columns; each constant is spelled as the exact lowercase field name.
 */
package com.veldeza.marketplace.scaboo.enums;

public enum OrderRowColumnEnum {
    order_id,
    order_item_id,
    product_name,
    product_quantity,
    product_price,
    product_final_price,
    order_item_currency,
    product_sku,
    order_status,
    cdate,
    merchant,
    option_sku,
    tax,
    product_reverse
}
