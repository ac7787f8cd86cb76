// Replacement for the unavailable "creditcard" validation library: brand of a card number by its prefix.
package creditcard.utils;

import creditcard.CreditCardType;

public class TypeChecker {

	private TypeChecker() {
	}

	/**
	 * Brand from the leading digits (spaces and dashes ignored); UNKNOWN when none matches.
	 */
	public static CreditCardType checkType(String number) {
		String n = number == null ? "" : number.replaceAll("[\\s-]", "");
		if (n.matches("4\\d*")) {
			return CreditCardType.VISA;
		}
		if (n.matches("(5[1-5]|222[1-9]|22[3-9]\\d|2[3-6]\\d{2}|27[01]\\d|2720)\\d*")) {
			return CreditCardType.MASTERCARD;
		}
		if (n.matches("3[47]\\d*")) {
			return CreditCardType.AMERICAN_EXPRESS;
		}
		if (n.matches("(6011|65|64[4-9])\\d*")) {
			return CreditCardType.DISCOVER;
		}
		return CreditCardType.UNKNOWN;
	}
}
