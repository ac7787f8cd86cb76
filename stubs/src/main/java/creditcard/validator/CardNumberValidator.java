// Replacement for the unavailable "creditcard" validation library: shared length, prefix and Luhn check.
package creditcard.validator;

import creditcard.CreditCardType;
import creditcard.utils.TypeChecker;

abstract class CardNumberValidator {

	private final String number;
	private final CreditCardType type;
	private final int[] lengths;

	CardNumberValidator(String number, CreditCardType type, int... lengths) {
		this.number = number == null ? "" : number.replaceAll("[\\s-]", "");
		this.type = type;
		this.lengths = lengths;
	}

	/**
	 * True for digits only, of an allowed length, with the brand's prefix and a valid Luhn check digit.
	 */
	public boolean validate() {
		if (!number.matches("\\d+") || TypeChecker.checkType(number) != type) {
			return false;
		}
		boolean lengthOk = false;
		for (int l : lengths) {
			lengthOk |= number.length() == l;
		}
		if (!lengthOk) {
			return false;
		}
		int sum = 0;
		boolean dbl = false;
		for (int i = number.length() - 1; i >= 0; i--) {
			int d = number.charAt(i) - '0';
			if (dbl) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
			dbl = !dbl;
		}
		return sum % 10 == 0;
	}
}
