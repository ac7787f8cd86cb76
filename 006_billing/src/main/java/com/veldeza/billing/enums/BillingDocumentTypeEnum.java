/*
 * A fixed set of billing document type names, written as lowercase constants.
 */
package com.veldeza.billing.enums;

public enum BillingDocumentTypeEnum {
	invoice,
	order,
	receipt,
	sales_receipt;
}
