// Replacement for the unavailable "creditcard" validation library: VISA card number check.
package creditcard.validator;

import creditcard.CreditCardType;

public class VisaValidator extends CardNumberValidator {

	public VisaValidator(String number) {
		super(number, CreditCardType.VISA, 13,16,19);
	}
}
