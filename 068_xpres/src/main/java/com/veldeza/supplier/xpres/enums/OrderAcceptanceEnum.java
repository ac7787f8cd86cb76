/*
 * Plain yes/no flag whose constant names Y and N are its text.
 */
package com.veldeza.supplier.xpres.enums;

public enum OrderAcceptanceEnum {

  Y, N;
}
