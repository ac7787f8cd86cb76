/*
 * Names the two response outcomes, error and success, in lowercase.
 */
package com.veldeza.marketplace.scaboo.enums;

public enum ResponseStatusEnum {
    error,
    success
}
