/*
 * Party roles; Jackson's default enum handling writes these lowercase names as they are.
 */
package com.veldeza.supplier.jacob.enums;

public enum PartyRoleEnum {
    buyer,
    supplier,
    delivery
}
