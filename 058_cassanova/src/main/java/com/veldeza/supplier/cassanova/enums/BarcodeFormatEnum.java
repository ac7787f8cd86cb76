package com.veldeza.supplier.cassanova.enums;

/**
 * Cassanova barcode format
 *
 */
public enum BarcodeFormatEnum {

	/**
	 * Constant names must match the format strings in the JSON exactly, since Jackson maps enum
	 * values by name.
	 */
	EAN13,
	
	CODE39;
	
}
