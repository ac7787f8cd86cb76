/*
 * Lists four pricing bracket types as plain constants, with no fields or behaviour.
 */
package com.veldeza.payments.enums;

public enum PricingBracketTypeEnum {
	none,
	fee_fixed,
	percent_fixed,
	percent_progressive

}
