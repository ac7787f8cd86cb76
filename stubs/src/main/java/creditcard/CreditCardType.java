// Replacement for the unavailable "creditcard" validation library: card brands told apart by number.
package creditcard;

public enum CreditCardType {
	VISA,
	MASTERCARD,
	AMERICAN_EXPRESS,
	DISCOVER,
	UNKNOWN
}
