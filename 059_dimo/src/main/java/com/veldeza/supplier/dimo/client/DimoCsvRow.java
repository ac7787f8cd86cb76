/*
 * Contract for rows that render themselves as CSV, either as an array of fields or appended to a
 * builder with the given separator and quote characters.
 */
package com.veldeza.supplier.dimo.client;

public interface DimoCsvRow {

  String[] toCsvArray(char separator);

  void toCsv(StringBuilder sb, char separator, char quoteChar);
}
