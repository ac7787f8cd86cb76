// Replacement for the unavailable "creditcard" validation library: MASTERCARD card number check.
package creditcard.validator;

import creditcard.CreditCardType;

public class MasterCardValidator extends CardNumberValidator {

	public MasterCardValidator(String number) {
		super(number, CreditCardType.MASTERCARD, 16);
	}
}
