// Replacement for the unavailable "creditcard" validation library: DISCOVER card number check.
package creditcard.validator;

import creditcard.CreditCardType;

public class DiscoverValidator extends CardNumberValidator {

	public DiscoverValidator(String number) {
		super(number, CreditCardType.DISCOVER, 16,19);
	}
}
