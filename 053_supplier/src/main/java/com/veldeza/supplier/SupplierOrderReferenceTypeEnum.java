package com.veldeza.supplier;

/**
 * Lists the possible type of reference used by the supplier in sending orders
 *
 */
public enum SupplierOrderReferenceTypeEnum {
	/**
	 * Values are lower-case so their names can match stored text as written.
	 */
	order_code,
	order_id
}
