/*
 * Names the two ways a billing reference can identify an order.
 */
package com.veldeza.billing.enums;

public enum BillingReferenceTypeEnum {
	order_code,
	order_id;
}
