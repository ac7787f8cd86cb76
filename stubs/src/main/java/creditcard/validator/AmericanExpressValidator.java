// Replacement for the unavailable "creditcard" validation library: AMERICAN_EXPRESS card number check.
package creditcard.validator;

import creditcard.CreditCardType;

public class AmericanExpressValidator extends CardNumberValidator {

	public AmericanExpressValidator(String number) {
		super(number, CreditCardType.AMERICAN_EXPRESS, 15);
	}
}
