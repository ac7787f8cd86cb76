/*
 * Contract for rows that render themselves as CSV fields or text.
 */
package com.veldeza.supplier.bigbuy.rest;

public interface BigBuyCsvRow {

	String[] toCsvArray(char separator);
	void toCsv(StringBuilder builder, char separator, char quote);
}
